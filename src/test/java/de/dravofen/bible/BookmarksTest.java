/*
 * Drives the bookmarks screen through its UI at a fixed phone-sized configuration. Each test
 * starts the app, and openScreen stores a known set of bookmarks and opens the screen from the
 * navigation drawer. Taps, long presses and swipes are sent as synthetic touch events through
 * touch, gesture and swipe. The tests then compare the visible rows (rows), the toolbar items
 * (menuShows) and the stored rows (VerseActionsTest.bookmarkRows). Each change happens
 * asynchronously, so AppDriver.runUntil waits for every expected state before the next step.
 */
package de.dravofen.bible;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dravofen.bible.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the bookmarks screen, picked in the navigation drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class BookmarksTest {

    private static final int RED = 0xFFF44336;
    private static final int PURPLE = 0xFF673AB7;
    /**
     * The rows after every group is opened: label rows as plain text, verse rows indented by two
     * spaces. The stored label _label_general is shown as "General".
     */
    private static final List<String> EXPANDED = Arrays.asList("General", "  Genesis 1, 1",
            "faith", "  Genesis 1, 1", "  John 3, 16", "Grace", "  Genesis 1, 3");

    @Test
    public void showsLabelsAsGroupsExpandsAndCollapsesAllAndTapOpensTheVerseInTheReader() {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        MainActivity activity = controller.get();
        ExpandableListView list = openScreen(activity);
        assertEquals("Bookmarks", activity.getTitle().toString());
        // Groups start collapsed, and only the expand item shows.
        assertEquals(Arrays.asList("General", "faith", "Grace"), rows(list));
        assertEquals("expand ", menuShows(activity));

        menuItem(activity, R.id.bookmarks_menu_item_expand);
        AppDriver.runUntil("all groups to open", () -> rows(list).equals(EXPANDED)
                && menuShows(activity).equals("collapse "));
        menuItem(activity, R.id.bookmarks_menu_item_collapse);
        AppDriver.runUntil("all groups to close", () -> rows(list).size() == 3
                && menuShows(activity).equals("expand "));

        // Opening only the faith group adds its two verses (3 + 2 = 5 rows). With some groups open
        // and some closed, both toolbar items show.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AppDriver.runUntil("the faith group", () -> rows(list).size() == 5
                && menuShows(activity).equals("expand collapse "));
        // Row 3 is John 3:16 under faith. Tapping it starts an activity, and newIntent hands that
        // intent to the running reader.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // John 3:16 is at zero-based position 15 of its chapter.
        assertEquals(15, HighlightedVersesTest.awaitReader(activity).getFirstVisiblePosition());
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
        assertEquals("John 3", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }

    @Test
    public void longPressDeletesAVerseOrALabelOrSharesAVerse() {
        MainActivity activity = AppDriver.startApp().get();
        VerseActionsTest.addShareTarget(activity);
        ExpandableListView list = openScreen(activity);
        menuItem(activity, R.id.bookmarks_menu_item_expand);
        AppDriver.runUntil("all groups to open", () -> rows(list).equals(EXPANDED));

        // Row 4 is John 3:16. With no movement and 80 steps of hold, the touch is a long press
        // that selects the row.
        touch(activity, list.getChildAt(4), 0, 0, 80);
        Intent sent = VerseActionsTest.share(activity, R.id.bookmarks_menu_item_share);
        assertEquals("John 3, 16", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("For God so loved the world"));
        VerseActionsTest.actionItem(activity, R.id.bookmarks_menu_item_delete);
        assertNull(VerseActionsTest.actionModeTitle(activity));
        // John 3:16 had only the faith label and no colour, so its stored row has gone and the
        // faith group shrinks, leaving 6 rows.
        AppDriver.runUntil("the verse to go", () -> rows(list).size() == 6);
        assertEquals(Arrays.asList("Genesis 1, 1 [faith, _label_general]", "Genesis 1, 3 [Grace]",
                "Genesis 1, 5 KJV " + RED), VerseActionsTest.bookmarkRows(activity));

        // A label offers no share item; deleting it takes the label off its verses.
        touch(activity, list.getChildAt(0), 0, 0, 80);
        assertNull(VerseActionsTest.actionMenu(activity).findItem(R.id.bookmarks_menu_item_share));
        VerseActionsTest.actionItem(activity, R.id.bookmarks_menu_item_delete);
        AppDriver.runUntil("the label to go", () -> rows(list).equals(Arrays.asList(
                "faith", "  Genesis 1, 1", "Grace", "  Genesis 1, 3")));
        // Genesis 1:1 has lost _label_general but keeps faith.
        assertEquals("Genesis 1, 1 [faith]", VerseActionsTest.bookmarkRows(activity).get(0));

        // A label's last verse takes the group with it; the verse keeps its colour.
        touch(activity, list.getChildAt(3), 0, 0, 80);
        VerseActionsTest.actionItem(activity, R.id.bookmarks_menu_item_delete);
        AppDriver.runUntil("the group to go", () -> rows(list).size() == 2);
        // Genesis 1:3's row stays because of its purple colour; only the label has gone.
        assertEquals(Arrays.asList("Genesis 1, 1 [faith]", "Genesis 1, 3 KJV " + PURPLE,
                "Genesis 1, 5 KJV " + RED), VerseActionsTest.bookmarkRows(activity));
    }

    @Test
    public void swipeDismissesAVerseOrALabelWithUndo() {
        MainActivity activity = AppDriver.startApp().get();
        ExpandableListView list = openScreen(activity);
        menuItem(activity, R.id.bookmarks_menu_item_expand);
        AppDriver.runUntil("all groups to open", () -> rows(list).equals(EXPANDED));

        // A swipe changes the stored labels at once; undo puts them back.
        swipe(activity, list.getChildAt(4));
        assertFalse(VerseActionsTest.bookmarkRows(activity).contains("John 3, 16 [faith]"));
        undo(list.getChildAt(4)).performClick();
        AppDriver.runUntil("the undo", () -> !undo(list.getChildAt(4)).isShown());
        assertTrue(VerseActionsTest.bookmarkRows(activity).contains("John 3, 16 [faith]"));

        // Swiping a label row takes that label off its verses straight away.
        swipe(activity, list.getChildAt(0));
        assertEquals("Genesis 1, 1 [faith]", VerseActionsTest.bookmarkRows(activity).get(0));
        undo(list.getChildAt(0)).performClick();
        assertEquals("Genesis 1, 1 [faith, _label_general]",
                VerseActionsTest.bookmarkRows(activity).get(0));

        // The swiped label's group has closed. Without undo, a drag from a dismissed row takes
        // it out of the list.
        assertEquals(Arrays.asList("General", "faith", "  Genesis 1, 1", "  John 3, 16", "Grace",
                "  Genesis 1, 3"), rows(list));
        // Row 3 is John 3:16 under faith. It is swiped but not undone, so it stays as a dismissed
        // row with its undo button.
        swipe(activity, list.getChildAt(3));
        // The list's parent takes a swipe on another row and cancels it.
        float moved = list.getWidth() / 5f;
        gesture(activity, list.getChildAt(1), new int[]{MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL}, new float[]{0, moved, moved});
        // A drag from the dismissed row, upward by its own height and with no hold, removes it
        // from the list.
        touch(activity, list.getChildAt(3), 0, -list.getChildAt(3).getHeight(), 0);
        AppDriver.runUntil("the dismissed row to go", () -> rows(list).equals(Arrays.asList(
                "General", "faith", "  Genesis 1, 1", "Grace", "  Genesis 1, 3")));
        assertFalse(VerseActionsTest.bookmarkRows(activity).contains("John 3, 16 [faith]"));
    }

    @Test
    public void swipingAwayARowBeforeTheSelectedOneEndsTheActionMode() {
        MainActivity activity = AppDriver.startApp().get();
        ExpandableListView list = openScreen(activity);
        menuItem(activity, R.id.bookmarks_menu_item_expand);
        AppDriver.runUntil("all groups to open", () -> rows(list).equals(EXPANDED));

        // an earlier verse under the same label
        touch(activity, list.getChildAt(4), 0, 0, 80);
        assertNotNull(VerseActionsTest.actionModeTitle(activity));
        // Row 3 is Genesis 1:1, which stands above the selected John 3:16.
        swipe(activity, list.getChildAt(3));
        assertNull(VerseActionsTest.actionModeTitle(activity));
        // an earlier label, once the swiped verse has gone
        touch(activity, list.getChildAt(3), 0, -list.getChildAt(3).getHeight(), 0);
        // The faith group now holds only John 3:16, leaving 6 rows.
        AppDriver.runUntil("the dismissed row to go", () -> rows(list).size() == 6);
        // Row 5 is Genesis 1:3 under Grace; the label row swiped next, General, stands above it.
        touch(activity, list.getChildAt(5), 0, 0, 80);
        assertNotNull(VerseActionsTest.actionModeTitle(activity));
        swipe(activity, list.getChildAt(0));
        assertNull(VerseActionsTest.actionModeTitle(activity));
    }

    @Test
    public void aDismissedRowCollapsesAfterTheListHasScrolled() {
        MainActivity activity = AppDriver.startApp().get();
        for (int verse = 1; verse <= 20; verse++) {
            // Marks Genesis 2:1 to 2:20 with the label Hope and no colour.
            HighlightedVersesTest.mark(activity, 1, 2, verse, 0, "Hope");
        }
        ExpandableListView list = openScreen(activity);
        menuItem(activity, R.id.bookmarks_menu_item_expand);
        // 4 groups plus 24 verses (1 under General, 2 under faith, 1 under Grace, 20 under Hope)
        // make 28 rows.
        AppDriver.runUntil("all groups to open", () -> list.getCount() == 28);
        list.setSelection(10);
        AppDriver.runUntil("the list to scroll", () -> list.getFirstVisiblePosition() == 10);

        // The third row on screen is flat position 12 of the list: Genesis 2:5 under Hope.
        View row = list.getChildAt(2);
        assertEquals("  Genesis 2, 5", rows(list).get(2));
        int height = row.getHeight();
        swipe(activity, row);
        // A downward drag of one row height, with no hold, removes the dismissed row that has
        // scrolled into view.
        touch(activity, row, 0, height, 0);
        AppDriver.runUntil("the dismissed row to go", () -> list.getCount() == 27);
        list.setSelection(8);
        AppDriver.runUntil("the list to scroll back", () -> list.getFirstVisiblePosition() == 8);
        // Scrolled back to position 8, the first rows under Hope skip Genesis 2:5, the removed
        // row.
        assertEquals(Arrays.asList("  Genesis 2, 1", "  Genesis 2, 2", "  Genesis 2, 3",
                "  Genesis 2, 4", "  Genesis 2, 6"), rows(list).subList(0, 5));
    }

    @Test
    public void showsTheEmptyStateWithoutBookmarks() {
        MainActivity activity = AppDriver.startApp().get();
        // This verse has a colour but no labels, so the screen has no groups to show.
        HighlightedVersesTest.mark(activity, 1, 1, 1, RED, null);
        NavigationView drawer = activity.findViewById(R.id.main_activity_navigationview);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_menu_item_labels, 0);
        AppDriver.runUntil("the empty state", () -> {
            View empty = activity.findViewById(R.id.bookmarks_fragment_empty_message_tv);
            return empty != null && empty.isShown();
        });
        assertTrue(activity.findViewById(R.id.bookmarks_fragment_empty_hint_tv).isShown());
        assertFalse(activity.findViewById(R.id.bookmarks_fragment_expandable_listview).isShown());
        // On the empty state, neither expand nor collapse shows.
        assertEquals("", menuShows(activity));
    }

    /**
     * Stores General and faith on Genesis 1:1, Grace on 1:3 (purple), faith on John 3:16 and only
     * red on 1:5, then picks the screen in the drawer.
     */
    static ExpandableListView openScreen(MainActivity activity) {
        HighlightedVersesTest.mark(activity, 1, 1, 1, 0, "faith,_label_general");
        HighlightedVersesTest.mark(activity, 1, 1, 3, PURPLE, "Grace");
        HighlightedVersesTest.mark(activity, 43, 3, 16, 0, "faith");
        HighlightedVersesTest.mark(activity, 1, 1, 5, RED, null);
        NavigationView drawer = activity.findViewById(R.id.main_activity_navigationview);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_menu_item_labels, 0);
        // The wait needs at least one row, so that callers can read rows and children straight
        // away.
        AppDriver.runUntil("the bookmarks screen", () -> {
            View list = activity.findViewById(R.id.bookmarks_fragment_expandable_listview);
            return list != null && list.isShown() && ((ExpandableListView) list).getChildCount() > 0;
        });
        return activity.findViewById(R.id.bookmarks_fragment_expandable_listview);
    }

    /** Label rows by their text, verse rows indented by their locator. */
    static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView locator = row.findViewById(R.id.includable_bookmark_item_locator_tv);
            // Verse rows contain a locator view and label rows do not; a label row's text is read
            // from the foreground view of its undo layout.
            rows.add(locator != null ? "  " + locator.getText() : ((TextView) row.findViewById(
                    R.id.bookmark_undo_list_item_foreground)).getText().toString());
        }
        return rows;
    }

    /** Which of the toolbar's expand and collapse items show. */
    static String menuShows(MainActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_activity_toolbar)).getMenu();
        // Gives, for example, "expand collapse " when both items show, or "" when neither does.
        return (menu.findItem(R.id.bookmarks_menu_item_expand).isVisible() ? "expand " : "")
                + (menu.findItem(R.id.bookmarks_menu_item_collapse).isVisible() ? "collapse " : "");
    }

    static void menuItem(MainActivity activity, int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_activity_toolbar)).getMenu();
        // Fails the test if the toolbar menu did not handle the item id.
        assertTrue(menu.performIdentifierAction(itemId, 0));
    }

    static View undo(View row) {
        // The undo button sits in the row's background layer, revealed by a swipe.
        return row.findViewById(R.id.includable_undo_list_item_background_button);
    }

    /** Swipes the row to the right and waits for its undo button. */
    static void swipe(MainActivity activity, View row) {
        // Moves right by 70% of the row's width, with no vertical move and no hold.
        touch(activity, row, row.getWidth() * 0.7f, 0, 0);
        AppDriver.runUntil("the undo button", () -> undo(row).isShown());
    }

    /** Sends the actions as one gesture from left of the row's centre, each moved by its dx. */
    static void gesture(MainActivity activity, View row, int[] actions, float[] dx) {
        // Sends every event with the same down time and no waiting in between, one quarter of the
        // row's width from its left edge and at its vertical centre.
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i],
                    at[0] + row.getWidth() / 4f + dx[i], at[1] + row.getHeight() / 2f, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Puts a finger down left of the row's centre, holds it for the given 10 ms steps of the
     * looper's clock, moves it by dx, dy in ten moves and lifts it.
     */
    static void touch(MainActivity activity, View row, float dx, float dy, int holdSteps) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() / 4f;
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int[] steps = {0};
        // Sends events 0 to 11: DOWN, then ten MOVEs, then UP.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // part grows from 0 to 1 over events 1 to 10 and stays at 1, so UP lands where the
            // last MOVE ended. For example, event 5 is at dx * 0.5.
            float part = Math.min(i, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    x + dx * part, y + dy * part, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            // The counter is shared across all events, so the whole hold falls after ACTION_DOWN;
            // each later event passes after a single check once the counter exceeds holdSteps.
            AppDriver.runUntil("the touch", () -> ++steps[0] >= holdSteps);
        }
        VerseActionsTest.actionModeTitle(activity);
    }
}
