/*
 * Robolectric tests of MainActivity's highlighted verses screen. Each test stores bookmark rows
 * through BibleProviderUtils, opens the screen from the navigation drawer, then filters it with
 * the toolbar spinner or changes rows through the contextual action mode, and checks the rows and
 * the reader. The screen loads its rows after a delay, so the static helpers wait through
 * AppDriver.runUntil before reading views. The fixed screen size in @Config gives room for every
 * row of these short lists to be laid out as a child, which is all that rows reads.
 */
package de.dravofen.bible;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the highlighted verses screen, picked in the navigation drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class HighlightedVersesTest {

    @Test
    public void listsHighlightedVersesFiltersByColourAndTapOpensTheVerseInTheReader() {
        // The controller is kept, not just its activity, because the verse tap later has to be
        // delivered as a new intent through it.
        ActivityController<MainActivity> controller = AppDriver.startApp();
        MainActivity activity = controller.get();
        // The spinner holds one entry more than this array, as checked below. Entry 0 shows all
        // rows and entry n shows colours[n - 1]: entry 3 gives colours[2], which is only Genesis
        // 1, 3; entry 1 gives colours[0], which is Genesis 1, 1 and John 3, 16; entry 4 gives
        // colours[3], which nothing has.
        int[] colours = activity.getResources().getIntArray(R.array.highlight_colors);
        mark(activity, 1, 1, 1, colours[0], null);
        mark(activity, 1, 1, 3, colours[2], null);
        mark(activity, 43, 3, 16, colours[0], null);
        // A labelled verse with colour 0 is a bookmark without a highlight, and the list leaves it
        // out: only three rows are expected.
        mark(activity, 1, 1, 2, 0, "Faith");

        // Each row string is the locator text, a space and the bible short name, as built by rows.
        List<String> all = Arrays.asList("Genesis 1, 1 KJV", "Genesis 1, 3 KJV", "John 3, 16 KJV");
        assertEquals(all, rows(openScreen(activity, R.id.highlighted_verses_fragment_listview)));
        assertEquals("Highlighted verses", activity.getTitle().toString());
        Spinner spinner = activity.findViewById(R.id.main_activity_toolbar_spinner);
        assertTrue(spinner.isShown());
        assertEquals(1 + colours.length, spinner.getCount());
        assertEquals(Arrays.asList("Genesis 1, 3 KJV"), filter(activity, 3));
        assertEquals(Arrays.asList(), filter(activity, 4));
        assertEquals(all, filter(activity, 0));
        assertEquals(Arrays.asList("Genesis 1, 1 KJV", "John 3, 16 KJV"), filter(activity, 1));
        // Uncoloured in a filtered list, a verse leaves the full list as well.
        list(activity).getChildAt(0).performLongClick();
        VerseActionsTest.pickColour(activity, R.id.highlighted_verses_menu_item_contextual_colors,
                R.id.color_picker_dialog_transparent);
        // The filtered list drops from two rows to one once the colour is cleared.
        AppDriver.runUntil("the row to go", () -> rows(list(activity)).size() == 1);
        assertEquals(Arrays.asList("Genesis 1, 3 KJV", "John 3, 16 KJV"), filter(activity, 0));

        // With the full list shown, row 1 is now John 3, 16.
        list(activity).getChildAt(1).performClick();
        // MainActivity is singleTop and the intent clears the top: it comes as a new intent.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        ListView verses = awaitReader(activity);
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
        assertEquals("John 3", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        // List positions start at 0, so verse 16 sits at position 15.
        assertEquals(15, verses.getFirstVisiblePosition());
    }

    @Test
    public void actionModeSharesRecoloursRemovesAndLabelsAndTheReaderFollows() {
        MainActivity activity = AppDriver.startApp().get();
        VerseActionsTest.addShareTarget(activity);
        int[] colours = activity.getResources().getIntArray(R.array.highlight_colors);
        ListView verses = VerseActionsTest.readerList(activity);
        // The reader opens on Genesis 1, so rows 0, 2 and 4 are verses 1, 3 and 5, and each one is
        // made red through its own action mode.
        for (int verse : new int[]{0, 2, 4}) {
            verses.getChildAt(verse).performLongClick();
            VerseActionsTest.pickColour(activity, R.id.reader_menu_item_contextual_colors,
                    R.id.color_picker_dialog_red);
        }

        ListView first = openScreen(activity, R.id.highlighted_verses_fragment_listview);
        first.getChildAt(0).performLongClick();
        VerseActionsTest.pickColour(activity, R.id.highlighted_verses_menu_item_contextual_colors,
                R.id.color_picker_dialog_yellow);
        // The dot shows the display variant of the colour, while the reader paints the text
        // background variant computed below. Both come from colours[5], the yellow that was just
        // picked.
        ImageView dot = first.getChildAt(0).findViewById(
                R.id.highlighted_verses_list_item_color_image_button);
        AppDriver.runUntil("the new colour", () -> ((GradientDrawable) dot.getDrawable())
                .getColor().getDefaultColor() == ResourceUtils.getDisplayHighlightColor(colours[5]));
        int yellow = ResourceUtils.getTextBackgroundHighlightColor(colours[5]);
        activity.onBackPressed();
        ListView reader = awaitReader(activity);
        AppDriver.runUntil("the reader to show the new colour",
                () -> VerseActionsTest.highlight(reader.getChildAt(0)) == yellow);

        // A fresh list opens with Genesis 1, 1 in yellow, then Genesis 1, 3 and Genesis 1, 5 in
        // red.
        ListView list = openScreen(activity, R.id.highlighted_verses_fragment_listview);
        list.getChildAt(1).performLongClick();
        assertEquals("1 selected", VerseActionsTest.actionModeTitle(activity));
        Intent sent = VerseActionsTest.share(activity,
                R.id.highlighted_verses_menu_item_contextual_share);
        assertEquals("Genesis 1, 3", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Genesis 1, 3: And God said, Let there be light: and there was light.",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // A plain tap while the action mode is open adds the row to the selection instead of
        // opening the verse.
        list.getChildAt(2).performClick();
        assertEquals("2 selected", VerseActionsTest.actionModeTitle(activity));
        VerseActionsTest.pickColour(activity, R.id.highlighted_verses_menu_item_contextual_colors,
                R.id.color_picker_dialog_transparent);
        // Clearing the colour of both selected rows leaves only Genesis 1, 1.
        AppDriver.runUntil("the list to drop both", () -> rows(list).equals(
                Arrays.asList("Genesis 1, 1 KJV")));

        list.getChildAt(0).performLongClick();
        VerseActionsTest.chooseLabel(activity, R.id.highlighted_verses_menu_item_contextual_labels,
                "General");
        assertEquals("Genesis 1, 1 bookmarked", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Genesis 1, 1 [_label_general]"),
                VerseActionsTest.bookmarkRows(activity));
        // Labelling the verse keeps its highlight: the stored colour is still colours[5].
        assertEquals(colours[5], BibleProviderUtils.queryBookmarkedAndHighlightedVerses(
                activity, true, false).get(0).getHighLightColor());

        activity.onBackPressed();
        ListView again = awaitReader(activity);
        // The reader keeps yellow on verse 1, and verses 3 and 5 lose their background, where 0
        // means no highlight.
        AppDriver.runUntil("the reader to drop the colours", () ->
                VerseActionsTest.highlight(again.getChildAt(0)) == yellow
                        && VerseActionsTest.highlight(again.getChildAt(2)) == 0
                        && VerseActionsTest.highlight(again.getChildAt(4)) == 0);
    }

    @Test
    public void showsTheEmptyStateWithoutHighlightsAndTheErrorWhenTheyCannotBeRead() {
        MainActivity activity = AppDriver.startApp().get();
        // The only bookmark is labelled and has no colour, so the highlighted list is empty.
        mark(activity, 1, 1, 2, 0, "Faith");
        openScreen(activity, R.id.highlighted_verses_fragment_empty_message_tv);
        assertTrue(activity.findViewById(R.id.highlighted_verses_fragment_empty_hint_tv).isShown());
        // With nothing to list, the list and the colour spinner are both hidden.
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals(View.GONE,
                activity.findViewById(R.id.main_activity_toolbar_spinner).getVisibility());

        activity.onBackPressed();
        awaitReader(activity);
        // A verse query makes the provider close the bookmarks database; a directory in place of
        // its file cannot be opened again.
        BibleProviderUtils.getVerse(activity, 1, 1, 1, 1);
        File database = activity.getDatabasePath(BibleProvider.FILE_NAME_BOOKMARKS);
        // The database file is deleted along with its SQLite journal, write-ahead log and shared
        // memory files, so nothing of the old database is left at that path.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(database.getPath() + suffix).delete();
        }
        // The assertion makes sure the directory really took the file's place before the error
        // state is expected.
        assertTrue(database.mkdirs());
        openScreen(activity, R.id.highlighted_verses_fragment_error_message_tv);
        assertEquals(View.GONE,
                activity.findViewById(R.id.highlighted_verses_fragment_empty_message_tv).getVisibility());
    }

    /** Stores a bookmark row for a verse of the KJV. */
    static void mark(Context context, int book, int chapter, int number, int colour, String labels) {
        // The verse is read from bible 1 and given the short name KJV, which rows then shows for
        // each row.
        Verse verse = BibleProviderUtils.getVerse(context, 1, book, chapter, number);
        verse.setBibleShortName("KJV");
        verse.setHighLightColor(colour);
        verse.addCommaSeparatedLabels(labels);
        BibleProviderUtils.setBookmarks(verse, context);
    }

    /** Picks the screen in the drawer, waits until the given view shows and returns the list. */
    static ListView openScreen(MainActivity activity, int shownViewId) {
        NavigationView drawer = activity.findViewById(R.id.main_activity_navigationview);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_menu_item_highlighted_verses, 0);
        // The wait ends once the requested view is shown. If that view is a list, it must also
        // hold children. The list is returned even when an empty or error message is the view
        // being waited for.
        AppDriver.runUntil("the highlighted verses screen", () -> {
            View shown = activity.findViewById(shownViewId);
            return shown != null && shown.isShown()
                    && (!(shown instanceof ListView) || ((ListView) shown).getChildCount() > 0);
        });
        return list(activity);
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.highlighted_verses_fragment_listview);
    }

    /** Picks an entry of the toolbar's colour spinner and returns the rows then shown. */
    static List<String> filter(MainActivity activity, int position) {
        Object before = list(activity).getAdapter();
        ((Spinner) activity.findViewById(R.id.main_activity_toolbar_spinner)).setSelection(position);
        // The screen puts in a new adapter for each spinner choice, so the wait needs both a
        // different adapter and all of its rows laid out as children before the rows are read.
        AppDriver.runUntil("the filtered list", () -> list(activity).getAdapter() != before
                && list(activity).getChildCount() == list(activity).getAdapter().getCount());
        return rows(list(activity));
    }

    /** Locator and bible of each row. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, not the adapter, so the result matches what is on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.highlighted_verses_list_item_locator_tv))
                    .getText() + " " + ((TextView) row.findViewById(
                    R.id.highlighted_verses_list_item_bible_tv)).getText());
        }
        return rows;
    }

    /** Waits until the reader shows the verses of its current page. */
    static ListView awaitReader(MainActivity activity) {
        AppDriver.runUntil("the reader", () -> {
            ListView verses = VerseActionsTest.readerList(activity);
            // The reader's list may be missing or hidden while the screen switches back, so all
            // three conditions are checked on each pass.
            return verses != null && verses.isShown() && verses.getChildCount() > 0;
        });
        return VerseActionsTest.readerList(activity);
    }
}
