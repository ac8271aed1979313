/*
 * Callback that receives a chosen color as an int.
 */
package de.dravofen.bible.interfaces;

public interface OnColorSelectedListener {
    void onColorSelected(int newColor);
}
