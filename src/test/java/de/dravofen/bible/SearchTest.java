/*
 * Robolectric tests of the search screen. A query reaches MainActivity as an ACTION_SEARCH intent,
 * and the result count text and list of the fragment tagged "SearchFragment" are read back through
 * waitForResults. The filter dialog, a SearchSettingsDialogFragment in that fragment's child
 * fragment manager, limits the search to a testament or to ticked books. Confirming the dialog
 * runs the search again, and waitForResults sees the new count. One test blocks the serial
 * AsyncTask executor to catch a search while it is running across recreation, and another calls
 * BibleProviderUtils.search directly.
 */
package de.dravofen.bible;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.ReaderPagerAdapter;
import de.dravofen.bible.fragments.SearchSettingsDialogFragment;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.utilities.BibleProviderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Radio button ids for the filter's four scopes: the whole bible, the Old Testament, the New
     * Testament, and the chosen books list.
     */
    private static final int ALL = R.id.search_settings_dialog_fragment_radio_button_all;
    private static final int OLD = R.id.search_settings_dialog_fragment_radio_button_old_testament;
    private static final int NEW = R.id.search_settings_dialog_fragment_radio_button_new_testament;
    private static final int CHOSEN = R.id.search_settings_dialog_fragment_radio_button_distinct;

    @Test
    public void searchListsMarkedMatchesFiltersBooksAndOpensTheReader() {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        MainActivity activity = controller.get();
        NavigationView drawer = activity.findViewById(R.id.main_activity_navigationview);
        // Opens the search screen from the drawer first, so the fragment is resumed when the query
        // intent arrives.
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_menu_item_search, 0);
        AppDriver.runUntil("the search screen", () -> searchFragment(activity) != null
                && searchFragment(activity).isResumed());

        // The toolbar's SearchView sends the query to the activity, which is singleTop.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "enoch"));
        // "enoch" gives 13 matches in the King James Version. The first row starts with its
        // locator, and both "Enoch" words in it carry a background span, as marked returns.
        ListView list = waitForResults(activity, "13 results");
        TextView first = (TextView) list.getChildAt(0);
        assertEquals("Genesis 4, 17 And Cain knew his wife; and she conceived, and bare Enoch: and "
                + "he builded a city, and called the name of the city, after the name of his son, "
                + "Enoch.", first.getText().toString());
        assertEquals("[Enoch, Enoch]", marked(first));

        // Limiting to the New Testament leaves 3 of the 13 matches, listed in book order.
        choose(openFilter(activity), NEW);
        waitForResults(activity, "3 results");
        assertEquals("[Luke 3, 37, Hebrews 11, 5, Jude 1, 14]", locators(list.getAdapter()));

        // Tapping a result opens the reader at its verse.
        list.getChildAt(1).performClick();
        // The tapped row starts MainActivity with the verse's position; the test hands that intent
        // back with newIntent, since no real activity start happens here.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reader.getComponent().getClassName());
        controller.newIntent(reader);
        // The reader is ready when the current page is Hebrews 11 and first visible position 4 is
        // at the top, that is verse 5, since positions count from 0.
        AppDriver.runUntil("the reader at Hebrews 11, 5", () -> {
            ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
            ReaderPagerAdapter pages = pager == null ? null : (ReaderPagerAdapter) pager.getAdapter();
            Fragment page = pages == null ? null : pages.getRegisteredFragment(pager.getCurrentItem());
            ListView verses = page == null || page.getView() == null ? null
                    : page.getView().findViewById(R.id.reader_page_fragment_listview);
            return verses != null && verses.getChildCount() > 0
                    && "Hebrews 11".equals(pages.getPageTitle(pager.getCurrentItem()))
                    && verses.getFirstVisiblePosition() == 4;
        });
        AppDriver.settleReader(activity);
    }

    @Test
    public void filterDialogShowsTheTestamentOfTheSelectionAndWarnsOfNone() {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        MainActivity activity = controller.get();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "enoch"));
        waitForResults(activity, "13 results");

        // Reopened, the dialog knows the testament chosen before.
        AlertDialog dialog = openFilter(activity);
        // The first open shows All. Each confirmed scope is checked on the next open, and Old
        // gives 10 of the 13 matches while New gives the other 3.
        assertEquals(ALL, checked(dialog));
        choose(dialog, OLD);
        waitForResults(activity, "10 results");
        dialog = openFilter(activity);
        assertEquals(OLD, checked(dialog));
        choose(dialog, NEW);
        waitForResults(activity, "3 results");
        dialog = openFilter(activity);
        assertEquals(NEW, checked(dialog));

        // Chosen books start from none after a testament: Genesis and Jude are ticked.
        dialog.findViewById(CHOSEN).performClick();
        assertEquals("", ticked(dialog));
        box(dialog, 1).performClick();
        box(dialog, 65).performClick();
        // A trip through all books keeps them.
        dialog.findViewById(ALL).performClick();
        dialog.findViewById(CHOSEN).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Genesis and Jude give 9 matches; Jude 1:14 is one of them, so 8 come from Genesis.
        waitForResults(activity, "9 results");

        // Reopened they are ticked again; unticked, nothing is chosen and a warning says so.
        dialog = openFilter(activity);
        assertEquals(CHOSEN, checked(dialog));
        assertEquals("1 65", ticked(dialog));
        box(dialog, 1).performClick();
        box(dialog, 65).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no box ticked nothing is searched, the count reads "0 results" with an empty list,
        // and a toast shows the no-selection message.
        waitForResults(activity, "0 results");
        assertEquals(activity.getString(
                R.string.search_settings_dialog_fragment_no_selection_message),
                ShadowToast.getTextOfLatestToast());

        // The whole Old Testament and Matthew are no testament of their own.
        dialog = openFilter(activity);
        // Ticking books 1 to 40 covers the 39 Old Testament books plus Matthew. The dialog still
        // reports Chosen, and the 10 results equal the Old Testament's, so Matthew adds none.
        for (int book = 1; book <= 40; book++) {
            box(dialog, book).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForResults(activity, "10 results");
        dialog = openFilter(activity);
        assertEquals(CHOSEN, checked(dialog));
        // Cancel leaves the choice as it was.
        dialog.findViewById(NEW).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog = openFilter(activity);
        assertEquals(CHOSEN, checked(dialog));
        // Closes the last dialog so the test ends without it open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void aSearchGoesOnAcrossARecreationAndManyResultsAreNotSaved() {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        // AsyncTasks run one after another, so the search waits behind this one.
        CountDownLatch hold = new CountDownLatch(1);
        // The executor runs one task at a time, so this task holds the search's AsyncTask in the
        // queue until countDown. This is why the search cannot finish before the recreate.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "god"));
        // A visible progress bar means the search was started and is still waiting.
        AppDriver.runUntil("the search to start", () -> {
            View progress = controller.get().findViewById(R.id.search_fragment_progressbar);
            return progress != null && progress.isShown();
        });
        // The activity is recreated while the search is queued; once released, the new instance
        // still shows all 4117 results.
        controller.recreate();
        hold.countDown();
        waitForResults(controller.get(), "4117 results");

        // The results would pass the binder's limit: the query is saved and searched again.
        Bundle saved = new Bundle();
        // The saved state written to a Parcel must stay under 1 MiB (1024 * 1024 bytes), and a
        // failure message shows the actual size.
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        controller.recreate();
        waitForResults(controller.get(), "4117 results");
    }

    @Test
    public void searchKeepsToTheChosenBooksOfItsBible() {
        // The remaining checks call the provider directly with bible id, book numbers, query and
        // context, after AppDriver.finishUpdate.
        AppDriver.finishUpdate();
        Context context = RuntimeEnvironment.getApplication();
        // Books in any order, verses in theirs; the case of the query does not matter.
        assertEquals("[1 Chronicles 1, 3, 1 Chronicles 1, 33, Jude 1, 14]", locators(
                BibleProviderUtils.search(1, Arrays.asList(65, 13), "ENOCH", context, true)));
        // Book 13 is 1 Chronicles. The Spanish bible 2 gives Spanish locators and a third match,
        // in chapter 5, that the English search does not return.
        assertEquals("[1 Crónicas 1, 3, 1 Crónicas 1, 33, 1 Crónicas 5, 3]", locators(
                BibleProviderUtils.search(2, Arrays.asList(13), "enoch", context, true)));
        // No book finds nothing; no bible gives no list.
        assertEquals("[]", locators(
                BibleProviderUtils.search(1, new ArrayList<>(), "enoch", context, true)));
        // An empty book list gives an empty list, but ID_NONE as the bible gives null.
        assertNull(BibleProviderUtils.search(BibleProviderUtils.ID_NONE, Arrays.asList(1),
                "enoch", context, true));
    }

    /**
     * Null until the search screen has been opened.
     */
    private static Fragment searchFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
    }

    /**
     * Polls until the count text reads exactly count and, unless count starts with "0 ", the list
     * has at least one row; then returns the list.
     */
    private static ListView waitForResults(MainActivity activity, String count) {
        AppDriver.runUntil(count, () -> {
            TextView results = activity.findViewById(R.id.search_fragment_results_tv);
            ListView list = activity.findViewById(R.id.search_fragment_listview);
            return results != null && results.getVisibility() == View.VISIBLE
                    && count.equals(results.getText().toString())
                    && (count.startsWith("0 ") || list.getChildCount() > 0);
        });
        return activity.findViewById(R.id.search_fragment_listview);
    }

    /** Opens "Search in..." from the toolbar menu and returns its dialog once shown. */
    private static AlertDialog openFilter(MainActivity activity) {
        // The previous dialog's tag must be gone first; otherwise the lookup below could return a
        // dialog that is still being dismissed.
        FragmentManager fm = searchFragment(activity).getChildFragmentManager();
        String tag = SearchSettingsDialogFragment.TAG;
        AppDriver.runUntil("the old dialog gone", () -> fm.findFragmentByTag(tag) == null);
        Toolbar toolbar = activity.findViewById(R.id.main_activity_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.search_menu_item_settings, 0);
        // The fragment is added before its dialog is created, so both must be present before
        // getDialog is cast.
        AppDriver.runUntil("the filter dialog", () -> fm.findFragmentByTag(tag) != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    /**
     * Clicks the radio button, then OK, which applies the scope and starts a new search.
     */
    private static void choose(AlertDialog dialog, int radioButton) {
        dialog.findViewById(radioButton).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static int checked(AlertDialog dialog) {
        return ((RadioGroup) dialog.findViewById(
                R.id.search_settings_dialog_fragment_radio_group)).getCheckedRadioButtonId();
    }

    /**
     * Checkboxes are the container's children in book order, so book n is child n - 1; book 66 is
     * child 65.
     */
    private static CheckBox box(AlertDialog dialog, int bookNumber) {
        ViewGroup books = dialog.findViewById(
                R.id.search_settings_dialog_fragment_distinct_books_container);
        return (CheckBox) books.getChildAt(bookNumber - 1);
    }

    /**
     * Returns the numbers of ticked boxes separated by spaces, for example "1 65", or "" when none
     * is ticked.
     */
    private static String ticked(AlertDialog dialog) {
        StringBuilder numbers = new StringBuilder();
        for (int book = 1; book <= 66; book++) {
            numbers.append(box(dialog, book).isChecked() ? " " + book : "");
        }
        return numbers.toString().trim();
    }

    /** The parts of the row's text with a background colour. */
    private static String marked(TextView row) {
        // Each span's range is cut out of the text, so the Genesis 4:17 row yields the two "Enoch"
        // words.
        Spanned text = (Spanned) row.getText();
        List<String> marked = new ArrayList<>();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            marked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return marked.toString();
    }

    /**
     * Joins each verse's locator into a bracketed string, for example "[Luke 3, 37, Hebrews 11,
     * 5]".
     */
    private static String locators(List<Verse> verses) {
        List<String> locators = new ArrayList<>();
        for (Verse verse : verses) {
            locators.add(verse.getLocator());
        }
        return locators.toString();
    }

    /**
     * The shown adapter's items are Verse objects; they are copied into a list and passed to the
     * list version.
     */
    private static String locators(Adapter shown) {
        List<Verse> verses = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            verses.add((Verse) shown.getItem(i));
        }
        return locators(verses);
    }
}
