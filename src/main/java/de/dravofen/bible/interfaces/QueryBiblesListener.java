package de.dravofen.bible.interfaces;

import de.dravofen.bible.models.Bible;

import java.util.Vector;

/**
 * Listener for bible query task events
 */
public interface QueryBiblesListener {

	void onQueryBiblesTaskStarted();

	/**
	 * Called once the query ends, with the bibles read from the database.
	 */
	void onQueryBiblesTaskFinished(Vector<Bible> biblesFromDb);
}
