/*
 * Robolectric tests of the reader's contextual action mode. A long press starts it, taps add or
 * remove verses, and its menu items share, highlight or label the selection. The static helpers
 * work on the current reader page and on the action bar's menu. They find both in the window's
 * view tree, open dialogs through showDialog and read stored bookmarks back from
 * BibleProviderUtils. Most helpers need an active action mode, and chooseLabel, pickColour and
 * enterNewLabel wait until their dialog closes before returning.
 */
package de.dravofen.bible;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.ReaderPagerAdapter;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 to 7: the reader's action mode shares, highlights and labels verses. Its helpers drive
 * the action mode and its dialogs for the other screens' tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class VerseActionsTest {

    @Test
    public void longPressSelectsVersesAndShareCarriesLocatorAndText() {
        MainActivity activity = AppDriver.startApp().get();
        // The share target is registered before the action mode exists, so the share submenu can
        // list it.
        ComponentName target = addShareTarget(activity);
        ListView verses = readerList(activity);

        // Rows 0, 2 and 4 are Genesis 1:1, 1:3 and 1:5. Tapping row 4 twice selects it and
        // deselects it again, leaving 2 selected.
        verses.getChildAt(0).performLongClick();
        assertEquals("1 selected", actionModeTitle(activity));
        verses.getChildAt(2).performClick();
        verses.getChildAt(4).performClick();
        verses.getChildAt(4).performClick();
        assertEquals("2 selected", actionModeTitle(activity));

        // The shared text has one line per selected verse, with locator, colon and text, in verse
        // order.
        Intent sent = share(activity, R.id.reader_menu_item_contextual_share);
        assertEquals(target, sent.getComponent());
        assertEquals("Genesis 1, 1: In the beginning God created the heaven and the earth.\n"
                        + "Genesis 1, 3: And God said, Let there be light: and there was light.",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Deselecting the last verse ends the action mode.
        verses.getChildAt(0).performClick();
        verses.getChildAt(2).performClick();
        // A null title means the action bar is no longer shown, so the action mode has ended.
        assertNull(actionModeTitle(activity));
    }

    @Test
    public void coloursItemStoresTheHighlightShowsItAndTransparentRemovesIt() {
        MainActivity activity = AppDriver.startApp().get();
        ListView verses = readerList(activity);
        // The stored rows below show that the red swatch stores colours[0] and the blue one
        // colours[2].
        int[] colours = activity.getResources().getIntArray(R.array.highlight_colors);

        verses.getChildAt(0).performLongClick();
        verses.getChildAt(2).performClick();
        // Picking a colour ends the action mode and stores one row per selected verse with the
        // bible short name and the colour.
        pickColour(activity, R.id.reader_menu_item_contextual_colors, R.id.color_picker_dialog_red);
        assertNull(actionModeTitle(activity));
        assertEquals(Arrays.asList("Genesis 1, 1 KJV " + colours[0], "Genesis 1, 3 KJV " + colours[0]),
                bookmarkRows(activity));
        // Rows show a converted background colour rather than the stored value, so the expected
        // colour goes through ResourceUtils.
        int shown = ResourceUtils.getTextBackgroundHighlightColor(colours[0]);
        AppDriver.runUntil("the highlight", () -> highlight(verses.getChildAt(0)) == shown);
        // Row 1, Genesis 1:2, was not selected and has no highlight.
        assertEquals(0, highlight(verses.getChildAt(1)));
        assertEquals(shown, highlight(verses.getChildAt(2)));

        // Another colour replaces the first in the same row; transparent removes the row.
        verses.getChildAt(0).performLongClick();
        pickColour(activity, R.id.reader_menu_item_contextual_colors, R.id.color_picker_dialog_blue);
        assertEquals(Arrays.asList("Genesis 1, 1 KJV " + colours[2], "Genesis 1, 3 KJV " + colours[0]),
                bookmarkRows(activity));
        verses.getChildAt(0).performLongClick();
        pickColour(activity, R.id.reader_menu_item_contextual_colors,
                R.id.color_picker_dialog_transparent);
        assertEquals(Arrays.asList("Genesis 1, 3 KJV " + colours[0]), bookmarkRows(activity));
        AppDriver.runUntil("no highlight", () -> highlight(verses.getChildAt(0)) == 0);
    }

    @Test
    public void labelsItemBookmarksUnderAnExistingOrNewLabelAndRefusesBadNames() {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        MainActivity activity = controller.get();
        ListView verses = readerList(activity);
        int labels = R.id.reader_menu_item_contextual_labels;

        verses.getChildAt(0).performLongClick();
        // The dialog lists existing labels followed by "New label"; at first only "General"
        // exists.
        assertEquals(Arrays.asList("General", "New label"), chooseLabel(activity, labels, "New label"));
        enterNewLabel("Faith");
        // The toast names the one verse that was bookmarked under the new label "Faith".
        assertEquals("Genesis 1, 1 bookmarked", ShadowToast.getTextOfLatestToast());
        assertNull(actionModeTitle(activity));

        verses.getChildAt(1).performLongClick();
        String[][] refused = {{"_label_general", "This label name is reserved."},
                {"", "The label name must not be empty."},
                {"Hope,Love", "The label name must not contain a comma."}};
        // A refused name shows its toast and keeps the action mode open with the verse still
        // selected, so the next turn can open the dialog again.
        for (String[] name : refused) {
            assertEquals(Arrays.asList("Faith", "General", "New label"),
                    chooseLabel(activity, labels, "New label"));
            enterNewLabel(name[0]);
            assertEquals(name[1], ShadowToast.getTextOfLatestToast());
            assertEquals("1 selected", actionModeTitle(activity));
        }
        chooseLabel(activity, labels, "General");
        assertEquals("Genesis 1, 2 bookmarked", ShadowToast.getTextOfLatestToast());

        verses.getChildAt(0).performLongClick();
        chooseLabel(activity, labels, "Faith");
        // Adding a label the verse already has only shows a toast; choosing General afterwards
        // adds a second label.
        assertEquals("The verse already has this label.", ShadowToast.getTextOfLatestToast());
        chooseLabel(activity, labels, "General");
        // General is stored as "_label_general", the reserved name refused above; rows with labels
        // print the label list.
        assertEquals(Arrays.asList("Genesis 1, 1 [Faith, _label_general]",
                "Genesis 1, 2 [_label_general]"), bookmarkRows(activity));

        // Turned while the label dialog is open, the screen comes back without it.
        verses.getChildAt(2).performLongClick();
        // The label dialog is opened but not answered before the activity is recreated.
        showDialog(() -> actionItem(activity, labels));
        controller.recreate();
        AppDriver.runUntil("the label dialog to go", () -> controller.get()
                .getSupportFragmentManager().findFragmentByTag("bookmark_group_dialog_fragment") == null);
        AppDriver.settleReader(controller.get());
    }

    /** The verse list of the reader page on screen, null while there is none. */
    static ListView readerList(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
        ReaderPagerAdapter adapter = pager == null ? null : (ReaderPagerAdapter) pager.getAdapter();
        Fragment page = adapter == null ? null : adapter.getRegisteredFragment(pager.getCurrentItem());
        return page == null || page.getView() == null ? null
                : page.getView().findViewById(R.id.reader_page_fragment_listview);
    }

    /** Lets the action bar fade (0.5 s of the looper's clock); its title, null if not shown. */
    static String actionModeTitle(MainActivity activity) {
        // The counter makes the condition true only from its 50th check, so runUntil keeps the
        // looper running for those checks before the bar is looked up.
        int[] steps = {0};
        AppDriver.runUntil("the action bar to settle", () -> ++steps[0] >= 50);
        ActionBarContextView bar = AppDriver.findView(activity.getWindow().getDecorView(),
                ActionBarContextView.class);
        // A missing or hidden bar gives null, which callers take as the end of the action mode.
        return bar == null || !bar.isShown() ? null : String.valueOf(bar.getTitle());
    }

    static Menu actionMenu(MainActivity activity) {
        // Needs an active action mode; the ActionMenuView is found inside the context bar.
        return AppDriver.findView(AppDriver.findView(activity.getWindow().getDecorView(),
                ActionBarContextView.class), ActionMenuView.class).getMenu();
    }

    static void actionItem(MainActivity activity, int itemId) {
        // The assert fails the test when no menu item handles this id.
        assertTrue(actionMenu(activity).performIdentifierAction(itemId, 0));
    }

    /** Installs an app for text shares; before the share intent is set, which lists the apps. */
    static ComponentName addShareTarget(Context context) {
        // Registers an activity with a text/plain ACTION_SEND filter in the shadow package
        // manager, so the share submenu has an app to list.
        ComponentName target = new ComponentName("org.example.share", "org.example.share.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, filter);
        return target;
    }

    /** Opens the share item's list of apps, taps the first and returns what it was sent. */
    static Intent share(MainActivity activity, int shareItemId) {
        Menu menu = actionMenu(activity);
        // Performing the share item fills its submenu. The first app entry is performed, and the
        // intent it starts is read back from the activity's shadow.
        menu.performIdentifierAction(shareItemId, 0);
        SubMenu apps = menu.findItem(shareItemId).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    static void pickColour(MainActivity activity, int coloursItemId, int swatchId) {
        Dialog picker = showDialog(() -> actionItem(activity, coloursItemId));
        // The swatch click applies the colour; the wait then holds until the picker has closed.
        picker.findViewById(swatchId).performClick();
        AppDriver.runUntil("the picker to close", () -> !picker.isShowing());
    }

    /** Taps the labels item, then the entry choice in the label dialog; returns all entries. */
    static List<String> chooseLabel(MainActivity activity, int labelsItemId, String choice) {
        AlertDialog dialog = (AlertDialog) showDialog(() -> actionItem(activity, labelsItemId));
        ListView list = dialog.getListView();
        List<String> shown = new ArrayList<>();
        // Entries are read from the adapter, not the rows, so all of them are returned even if not
        // yet laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i).toString());
        }
        int position = shown.indexOf(choice);
        // Waits until the chosen row is laid out, because performItemClick is given
        // getChildAt(position).
        AppDriver.runUntil("the entry " + choice, () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
        AppDriver.runUntil("the label dialog to close", () -> !dialog.isShowing());
        return shown;
    }

    /** Types the name into the new-label dialog and presses OK. */
    static void enterNewLabel(String name) {
        // A showing dialog that holds an EditText marks the new-label dialog, as opposed to the
        // label list before it.
        AppDriver.runUntil("the new-label dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                EditText.class) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.findView(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.runUntil("the new-label dialog to close", () -> !dialog.isShowing());
    }

    static Dialog showDialog(Runnable action) {
        // The dialog shown before the action is remembered, so only a newly shown one ends the
        // wait.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        AppDriver.runUntil("a dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The stored bookmark rows: locator, then the labels or else bible and colour. */
    static List<String> bookmarkRows(Context context) {
        List<String> rows = new ArrayList<>();
        for (Verse row : BibleProviderUtils.queryBookmarkedAndHighlightedVerses(
                context, false, false)) {
            // Label rows print their label list. Highlight rows have none and print bible short
            // name and colour instead, for example "Genesis 1, 3 KJV" followed by the colour
            // value.
            rows.add(row.getLocator() + " " + (row.getLabels().isEmpty()
                    ? row.getBibleShortName() + " " + row.getHighLightColor()
                    : row.getLabels().toString()));
        }
        return rows;
    }

    /** The background colour a reader row shows its verse with, 0 for none. */
    static int highlight(View row) {
        CharSequence text = ((TextView) row).getText();
        // Text that is not Spanned has no spans and gives 0; otherwise the first span's colour is
        // returned.
        BackgroundColorSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0,
                text.length(), BackgroundColorSpan.class) : new BackgroundColorSpan[0];
        return spans.length == 0 ? 0 : spans[0].getBackgroundColor();
    }
}
