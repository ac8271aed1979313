package de.dravofen.bible.interfaces;

/**
 * Notified once a highlighted verse item has been deleted.
 */
public interface OnHighlightedVerseDeletedListener {
	/**
	 * Carries no data about which item was deleted.
	 */
	void onItemDeleted();
}
