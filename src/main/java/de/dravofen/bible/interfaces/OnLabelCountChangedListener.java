package de.dravofen.bible.interfaces;

/**
 * Notified once changes were made to the list of Labels.
 */
public interface OnLabelCountChangedListener {
	/**
	 * Receives the label count after the change.
	 */
	void onLabelCountChanged(int labelCount);
	void onItemDeleted();
}
