package de.dravofen.bible.interfaces;

import java.util.List;

/**
 * Receives the indices of the books that were selected.
 */
public interface OnBooksSelectedListener {
	/**
	 * Receives all selected indices together in one list.
	 */
	void onBooksSelected(List<Integer> multiTranslations);
}
