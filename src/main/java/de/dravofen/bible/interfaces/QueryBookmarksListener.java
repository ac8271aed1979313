/*
 * Bookmark query callbacks: a start signal, then the loaded Labels.
 */
package de.dravofen.bible.interfaces;

import de.dravofen.bible.models.Label;

import java.util.Vector;

public interface QueryBookmarksListener {
    void onQueryBookmarksTaskStarted();
    void onQueryBookmarksTaskFinished(Vector<Label> labelsFromDb);
}
