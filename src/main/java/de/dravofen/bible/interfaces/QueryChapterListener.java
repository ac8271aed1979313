package de.dravofen.bible.interfaces;

import de.dravofen.bible.models.Chapter;

/**
 * Listener for chapter query task events
 */
public interface QueryChapterListener {

	void onQueryChapterTaskStarted();

	/**
	 * Called once the query ends, with the chapter that was loaded.
	 */
	void onQueryChapterTaskFinished(Chapter chapter);
}
