/*
 * Robolectric tests that drive MainActivity's reader from stored settings, a start intent, the
 * toolbar spinner and the open dialog, then check what the ViewPager's current page shows.
 * currentVerses and firstVerse reach the verse ListView through the fragment the pager adapter
 * registered for the current item, and they return null until it exists. The tests poll them with
 * AppDriver.runUntil while chapters load. Tests that seed settings first run the app through one
 * whole start-to-destroy cycle. They then write preferences and bookmarks and build a new
 * activity, which opens with those values.
 */
package de.dravofen.bible;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.ReaderPagerAdapter;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The reader: where it opens, how it shows a chapter, switching bibles and going to a book and
 * chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Highlight colour put into the seeded bookmark; the row is expected to show ResourceUtils'
     * background form of it, not this value itself.
     */
    private static final int GREEN = 0xFF43A047;

    @Test
    public void opensAtTheStoredVerseWithHighlightFontScaleAndScreenOnAndSavesPositionOnPause() {
        // One full start, pause, stop and destroy runs before the settings are overwritten, so the
        // activity built below is a new instance that starts from the values written here.
        AppDriver.startApp().pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        // Psalm 119, verse 100, of RV1909, highlighted, read in large letters with the screen on
        Settings.saveBibleId(2, app);
        // Stored indices count from zero: bible 2, book 18, chapter 118 and verse 99 are Psalm
        // 119:100, so getVerse below takes the one-based 19, 119 and 100.
        Settings.saveBookIndex(18, app);
        Settings.saveChapterIndex(118, app);
        Settings.saveVerseIndex(99, app);
        // commit writes synchronously, so both preferences are in place before the activity is
        // built; font scale "2" is the value expected to give the 20sp text asserted below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_font_scale", "2")
                .putBoolean("pref_key_keep_screen_on", true).commit();
        Verse verse = BibleProviderUtils.getVerse(app, 2, 19, 119, 100);
        verse.setHighLightColor(GREEN);
        verse.setBibleShortName("RV1909");
        // Stores the highlighted verse as a bookmark, so the reader row for verse 100 should carry
        // a background span.
        BibleProviderUtils.setBookmarks(verse, app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
        // Chapter loading is asynchronous; the page only counts as ready once its top row is verse
        // 100, which shows the list was scrolled to the stored verse and not left at verse 1.
        AppDriver.runUntil("Psalm 119:100 on top", () -> firstVerse(pager) != null
                && firstVerse(pager).startsWith("100 Más que los viejos he entendido"));

        ListView verses = currentVerses(pager);
        TextView first = (TextView) verses.getChildAt(0);
        Spinner bibles = activity.findViewById(R.id.main_activity_toolbar_spinner);
        assertEquals("Reina-Valera 1909", bibles.getSelectedItem());
        // One page per chapter: Psalms has 150 chapters, and current item 118 is titled "Salmos
        // 119" in the selected Spanish bible.
        assertEquals(150, pager.getAdapter().getCount());
        assertEquals("Salmos 119", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // The tab strip shows the same title, read through stripTexts.
        assertTrue(stripTexts(activity).contains("Salmos 119"));
        Spanned text = (Spanned) first.getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Exactly one background span on verse 100's text.
        assertEquals(1, spans.length);
        assertEquals(ResourceUtils.getTextBackgroundHighlightColor(GREEN),
                spans[0].getBackgroundColor());
        // The next row, verse 101, has no span at its start, so the highlight stays on the
        // bookmarked verse.
        assertEquals(0, ((Spanned) ((TextView) verses.getChildAt(1)).getText())
                .getSpans(0, 1, BackgroundColorSpan.class).length);
        // Font scale "2" should give 20sp; applyDimension turns that into pixels with the display
        // metrics, and the size is compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                activity.getResources().getDisplayMetrics()), first.getTextSize(), 0.01f);
        assertTrue(pager.getKeepScreenOn());

        // swipe on to Psalm 121, then leave
        pager.setCurrentItem(120, false);
        // Pausing clears keep-screen-on and saves the position that pausing leaves behind.
        controller.pause();
        assertFalse(pager.getKeepScreenOn());
        assertEquals(2, Settings.getBibleId(activity));
        assertEquals(18, Settings.getBookIndex(activity));
        // Chapter index 120 is Psalm 121, the page swiped to; the verse index is now -1 rather
        // than the 99 stored before.
        assertEquals(120, Settings.getChapterIndex(activity));
        assertEquals(-1, Settings.getVerseIndex(activity));
    }

    @Test
    public void aFreshStartWithAPassageOpensThatPassage() {
        // Stops the first run completely so the passage intent below starts a fresh activity and
        // is not delivered to a running one.
        AppDriver.startApp().pause().stop().destroy();
        // John 3:16, as the verse lists send it
        Intent passage = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("KEY_BIBLE_ID", 1L).putExtra("KEY_BOOK_INDEX", 42)
                .putExtra("KEY_CHAPTER_INDEX", 2).putExtra("KEY_VERSE_INDEX", 15);
        // The extras count from zero as well: book 42, chapter 2 and verse 15 are John 3:16. The
        // bible id goes in as a long, unlike the int indices.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, passage).setup().get();
        AppDriver.runUntil("John 3:16 on top", () -> {
            String first = firstVerse(activity.findViewById(R.id.activity_reader_viewpager));
            return first != null && first.startsWith("16 For God so loved the world");
        });
        AppDriver.settleReader(activity);
        activity.onBackPressed();
        // Back from this screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarSpinnerSwitchesTheBible() {
        MainActivity activity = AppDriver.startApp().get();
        Spinner bibles = activity.findViewById(R.id.main_activity_toolbar_spinner);
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
        assertEquals(View.VISIBLE, bibles.getVisibility());
        // Two bibles are listed. Position 0 is the King James Version and position 1 is
        // Reina-Valera 1909, which the Settings checks below tie to bible ids 1 and 2.
        assertEquals(2, bibles.getCount());
        assertEquals("King James Version", bibles.getItemAtPosition(0));
        assertEquals("Reina-Valera 1909", bibles.getItemAtPosition(1));

        // Choosing position 1 reloads the reader at Génesis 1 of bible 2 and stores that id.
        bibles.setSelection(1);
        AppDriver.runUntil("Génesis 1", () ->
                "1 En el principio crió Dios los cielos y la tierra.".equals(firstVerse(pager)));
        assertEquals("Génesis 1", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals(2, Settings.getBibleId(activity));

        // back to the bible whose books are already loaded
        bibles.setSelection(0);
        // Going back to position 0 reopens Genesis 1 in English and stores id 1 again.
        AppDriver.runUntil("Genesis 1", () -> ("1 In the beginning God created the heaven and the"
                + " earth.").equals(firstVerse(pager)));
        assertEquals("Genesis 1", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals(1, Settings.getBibleId(activity));
    }

    @Test
    public void openItemGoesToTheChosenBookAndChapter() {
        MainActivity activity = AppDriver.startApp().get();
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);

        // The open menu item shows a dialog listing the book names.
        activity.findViewById(R.id.reader_menu_item_open).performClick();
        ListView books = shownDialogList();
        // There are 66 books and position 1 is Exodus; the click replaces the book list with a
        // dialog of Exodus chapters.
        assertEquals(66, books.getCount());
        assertEquals("Exodus", books.getItemAtPosition(1));
        books.performItemClick(books.getChildAt(1), 1, 1);

        ListView chapters = shownDialogList();
        // Exodus has 40 chapters and position 2 holds "3"; choosing it moves the pager to item 2,
        // whose title is "Exodus 3".
        assertEquals(40, chapters.getCount());
        assertEquals("3", chapters.getItemAtPosition(2));
        chapters.performItemClick(chapters.getChildAt(2), 2, 2);

        AppDriver.runUntil("Exodus 3", () -> firstVerse(pager) != null
                && firstVerse(pager).startsWith("1 Now Moses kept the flock of Jethro"));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Exodus 3", pager.getAdapter().getPageTitle(2));
        // The chapter dialog is closed once a chapter is chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The list of the dialog on screen, once laid out. */
    private static ListView shownDialogList() {
        // A one-element array lets the polling lambda pass the dialog it found back to this
        // method.
        Dialog[] dialog = new Dialog[1];
        AppDriver.runUntil("a dialog", () -> {
            dialog[0] = ShadowDialog.getLatestDialog();
            // More than two laid-out rows means getChildAt(1) and getChildAt(2), which the callers
            // click, exist.
            return dialog[0] != null && dialog[0].isShowing()
                    && ((AlertDialog) dialog[0]).getListView().getChildCount() > 2;
        });
        return ((AlertDialog) dialog[0]).getListView();
    }

    /**
     * Returns null while the adapter, the registered fragment or its view is missing, so callers
     * can poll until the page is built.
     */
    private static ListView currentVerses(ViewPager pager) {
        ReaderPagerAdapter pages = (ReaderPagerAdapter) pager.getAdapter();
        Fragment page = pages == null ? null : pages.getRegisteredFragment(pager.getCurrentItem());
        return page == null || page.getView() == null ? null
                : page.getView().findViewById(R.id.reader_page_fragment_listview);
    }

    /** The first verse row shown on the current page, or null while there is none. */
    private static String firstVerse(ViewPager pager) {
        ListView verses = currentVerses(pager);
        if (verses == null || verses.getVisibility() != View.VISIBLE
                || verses.getChildCount() == 0) {
            return null;
        }
        return ((TextView) verses.getChildAt(0)).getText().toString();
    }

    /**
     * Collects the text of each TextView child of the tab strip, which shows the page titles
     * around the current one.
     */
    private static List<String> stripTexts(MainActivity activity) {
        PagerTabStrip strip = activity.findViewById(R.id.activity_reader_tab_strip);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) strip.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }
}
