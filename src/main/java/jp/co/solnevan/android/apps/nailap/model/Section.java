/*
 * A text paired with an int position, both set by the constructor.
 */
package jp.co.solnevan.android.apps.nailap.model;

public final class Section {

	public int position;
	public String text;

	public Section(int position, String text) {
		this.position = position;
		this.text = text;
	}

}
