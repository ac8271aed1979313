package de.dravofen.bible.interfaces;

import de.dravofen.bible.models.Book;

import java.util.Vector;

/**
 * Listener for book query task events
 */
public interface QueryBooksListener {

	void onQueryBooksTaskStarted();

	/**
	 * Called once the query ends, with the books read from the database.
	 */
	void onQueryBooksTaskFinished(Vector<Book> booksFromDb);
}
