/*
 * Search callbacks: a start signal, then the matching Verses.
 */
package de.dravofen.bible.interfaces;

import de.dravofen.bible.models.Verse;

import java.util.Vector;

public interface SearchListener {
    void onSearchTaskStarted();
    void onSearchTaskFinished(Vector<Verse> result);
}
