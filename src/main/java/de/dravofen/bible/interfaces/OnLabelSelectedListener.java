package de.dravofen.bible.interfaces;

/**
 * Receives the name of the Label that was selected.
 */
public interface OnLabelSelectedListener {
	/**
	 * The label is identified by its name only.
	 */
	void onLabelSelected(String labelName);
}
