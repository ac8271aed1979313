/*
 * Highlighted-verse query callbacks: a start signal, then the resulting Verses.
 */
package de.dravofen.bible.interfaces;

import de.dravofen.bible.models.Verse;

import java.util.Vector;

public interface QueryHighlightedVersesListener {
    void onQueryHighlightedVersesTaskStarted();
    void onQueryHighlightedVersesTaskFinished(Vector<Verse> verses);
}
