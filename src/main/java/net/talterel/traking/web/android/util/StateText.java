/*
 * Renders a boolean as the text "on" or "off".
 */
package net.talterel.traking.web.android.util;

public final class StateText {
	
	public static String toOnOff(boolean flag) {
		return (flag) ? "on" : "off";
	}
	
}
