package jp.evvetro.android;

/**
 * A tag of a geo-area, beacon or Wi-Fi spot, as handed to PPSDKManager.sendTagNotification.
 */
public interface PPTagInf {
	PPElementInf getElement();

	String getTagId();

	String getTargetTagDir();
}
