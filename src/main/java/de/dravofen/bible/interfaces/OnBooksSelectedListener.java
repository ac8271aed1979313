package de.dravofen.bible.interfaces;

import java.util.List;

/**
 * Receives the numbers of the books that were selected.
 */
public interface OnBooksSelectedListener {
	/**
	 * Receives all selected book numbers together in one list.
	 */
	void onBooksSelected(List<Integer> selectedBookNumbers);
}
