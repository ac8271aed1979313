/*
 * Shows the verses the user has highlighted with a color and lets them filter that list by color
 * from a spinner in the toolbar. Loading runs in a shared QueryHighlightedVersesTask that calls
 * back into this fragment. Those callbacks update the verse list and the running flag, and
 * updateUi then picks one of four screens: progress, error, empty or list. The list and the flag
 * are saved across recreation, so a restored fragment either redraws its list or reattaches to a
 * query that is still running. Deletions made in the list are passed on to the ReaderFragment
 * through the target fragment's onActivityResult.
 */
package de.dravofen.bible.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.ActionBarColorDropDownNavigationAdapter;
import de.dravofen.bible.adapters.HighlightedVersesListAdapter;
import de.dravofen.bible.interfaces.OnHighlightedVerseDeletedListener;
import de.dravofen.bible.interfaces.QueryHighlightedVersesListener;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.tasks.QueryHighlightedVersesTask;
import de.dravofen.bible.utilities.BibleLog;

import java.util.Vector;

public class HighlightedVersesFragment extends Fragment implements QueryHighlightedVersesListener, OnHighlightedVerseDeletedListener {

    public static final String TAG = "HighlightedVersesFragment";
    /**
     * Result code sent to the target fragment's onActivityResult whenever the list adapter reports
     * a deleted item.
     */
    public static final int RESULT_ITEMS_DELETED = 2001;
    /**
     * Verses are saved as a count plus one parcelable per index; for three verses the bundle holds
     * KEY_VERSE_COUNT=3 and KEY_VERSE_0 to KEY_VERSE_2.
     */
    private static final String KEY_VERSE_COUNT = "KEY_VERSE_COUNT";
    private static final String KEY_VERSE_PREFIX = "KEY_VERSE_";
    private static final String KEY_QUERY_HIGHLIGHTED_VERSES_TASK_RUNNING = "KEY_QUERY_HIGHLIGHTED_VERSES_TASK_RUNNING";

    /**
     * Null both before the query has delivered and after it delivered null, so updateUi checks the
     * running flag first to tell the two apart.
     */
    private Vector<Verse> mVerses;
    private RelativeLayout mFragmentLayout;
    /**
     * Saved in the instance state so that a recreated fragment keeps showing the progress bar
     * while the shared task is still busy.
     */
    private boolean mQueryHighlightedVersesTaskRunning = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_QUERY_HIGHLIGHTED_VERSES_TASK_RUNNING, mQueryHighlightedVersesTaskRunning);
        // With no verses yet, no count is written, so onCreate leaves mVerses null and
        // onCreateView starts or rejoins the query.
        if (mVerses != null) {
            outState.putInt(KEY_VERSE_COUNT, mVerses.size());
            for (int i = 0; i < mVerses.size(); i++) {
                outState.putParcelable(KEY_VERSE_PREFIX + i, mVerses.get(i));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BibleLog.d(TAG, "onCreate()");
        if (savedInstanceState != null) {
            // The class loader is set before super.onCreate and the reads below so the bundle can
            // rebuild the saved Verse parcelables.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
        }

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mQueryHighlightedVersesTaskRunning = savedInstanceState.getBoolean(KEY_QUERY_HIGHLIGHTED_VERSES_TASK_RUNNING);

            if (savedInstanceState.containsKey(KEY_VERSE_COUNT)) {
                mVerses = new Vector<Verse>();
                int verseCount = savedInstanceState.getInt(KEY_VERSE_COUNT);
                for (int i = 0; i < verseCount; i++) {
                    mVerses.add(savedInstanceState.getParcelable(KEY_VERSE_PREFIX + i));
                }
            }
        }

        // Save a reference to the ReaderFragment to be able to forward the results of this fragment to it
        Fragment readerFragment = getFragmentManager().findFragmentByTag("ReaderFragment");
        // If no ReaderFragment is found, no target is set and onItemDeleted does nothing.
        if (readerFragment != null) {
            setTargetFragment(readerFragment, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BibleLog.d(TAG, "onCreateView()");

        mFragmentLayout = (RelativeLayout) inflater.inflate(R.layout.highlighted_verses_fragment, container, false);

        // Query all verses marked with a color
        if (mVerses == null) {
            // The task is reached through a static getInstance, and setListener points its
            // callbacks at this fragment; execute is skipped while it already runs, so a recreated
            // fragment rejoins the existing query rather than starting a second one.
            QueryHighlightedVersesTask task = QueryHighlightedVersesTask.getInstance(getActivity());
            task.setListener(this);
            if (!QueryHighlightedVersesTask.isRunning()) {
                task.execute();
            }
            // Set even when the task was already running, so updateUi below shows the progress bar
            // until the finished callback arrives.
            mQueryHighlightedVersesTaskRunning = true;
        }

        updateUi();

        return mFragmentLayout;
    }

    private void updateUi() {
        // The order of checks matters: a null list means an error only once the task has stopped
        // running.
        if (mQueryHighlightedVersesTaskRunning) {
            // Task still running => Show progress bar
            displayProgressBar();
        } else if (mVerses == null) {
            // Task error => Show error message
            displayErrorMsg();
        } else if (mVerses.size() == 0) {
            // No marked verses returned => Show empty state message
            displayEmptyStateMsg();
        } else {
            // Display the returned verses
            setUpDropDownNavigation();
        }
    }

    @Override
    public void onQueryHighlightedVersesTaskStarted() {
        BibleLog.d(TAG, "onQueryHighlightedVersesTaskStarted()");
        mQueryHighlightedVersesTaskRunning = true;
        displayProgressBar();
    }

    @Override
    public void onQueryHighlightedVersesTaskFinished(Vector<Verse> highlightedVerses) {
        BibleLog.d(TAG, "onQueryHighlightedVersesTaskFinished()");
        mQueryHighlightedVersesTaskRunning = false;
        // A null result is kept as null and shown as the error message by updateUi; an empty
        // vector shows the empty-state message instead.
        mVerses = highlightedVerses;
        updateUi();
    }

    /*
     * Tells the MainActivity that this fragment is currently visible
     */
    @Override
    public void onResume() {
        BibleLog.d(TAG, "onResume()");
        // Inform the MainActivity that the highlighted verses navigation drawer item is selected
        ((MainActivity) getActivity()).onNavigationDrawerItemSelected(MainActivity.POSITION_HIGHLIGHTED_VERSES);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        BibleLog.d(TAG, "onDestroy()");

        // getExistingInstance is used instead of getInstance, so destroying the fragment only
        // detaches from an existing task and does not create one.
        QueryHighlightedVersesTask task = QueryHighlightedVersesTask.getExistingInstance(getActivity());
        if (task != null) {
            // Remove reference to this fragment from the task (otherwise the fragment will not be garbage collected)
            task.setListener(null);
        }
        super.onDestroy();
    }

    private void displayListView(Vector<Verse> verses) {
        BibleLog.d(TAG, "displayListView()");
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_message_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_hint_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_error_message_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_progressbar).setVisibility(View.GONE);

        // The same view is shown for the full list and for each color filter; only the vector
        // passed in differs.
        ListView listView = mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_listview);
        listView.setVisibility(View.VISIBLE);

        // Passing this as the listener is how deletions inside the list reach onItemDeleted.
        HighlightedVersesListAdapter adapter = new HighlightedVersesListAdapter((AppCompatActivity) getActivity(), verses, this);

        listView.setAdapter(adapter);
    }

    private void displayEmptyStateMsg() {
        BibleLog.d(TAG, "displayEmptyStateMsg()");
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            BibleLog.e(TAG, "getActivity() == null");
        } else {
            // Remove the Spinner that contains the colors from the Action Bar
            mainActivity.resetToolbar();

            mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_progressbar).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_listview).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_error_message_tv).setVisibility(View.GONE);

            mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_message_tv).setVisibility(View.VISIBLE);
            mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_hint_tv).setVisibility(View.VISIBLE);
        }
    }

    private void displayProgressBar() {
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_listview).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_message_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_hint_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_error_message_tv).setVisibility(View.GONE);

        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_progressbar).setVisibility(View.VISIBLE);
    }

    private void displayErrorMsg() {
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_listview).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_message_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_empty_hint_tv).setVisibility(View.GONE);
        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_progressbar).setVisibility(View.GONE);

        mFragmentLayout.findViewById(R.id.highlighted_verses_fragment_error_message_tv).setVisibility(View.VISIBLE);
    }

    private void setUpDropDownNavigation() {
        BibleLog.d(TAG, "setUpDropDownNavigation()");
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            BibleLog.e(TAG, "getActivity() == null");
        } else {
            // Used to get an appropriate style for the items in the spinner dropdown
            ActionBar actionBar = mainActivity.getSupportActionBar();
            if (actionBar != null) {
                // The title is hidden so the color spinner can take its place in the toolbar.
                actionBar.setDisplayShowTitleEnabled(false);

                Spinner spinner = mainActivity.findViewById(R.id.main_activity_toolbar_spinner);

                // Each spinner item is a color value, with position 0 meaning all colors; getItem
                // in the listener unboxes the chosen color.
                final ArrayAdapter<Integer> spinnerAdapter = new ActionBarColorDropDownNavigationAdapter(actionBar.getThemedContext());
                // Specify the layout to use when the list of choices appears
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Switch between the main list and each color-filtered list
                        BibleLog.d(TAG, "onNavigationItemSelected()");
                        if (position == 0) {
                            // All (no filter), without the verses uncoloured in a filtered list
                            mVerses.removeAll(getFilteredVerses(BibleProvider.Bookmarks.COLOR_NONE));
                            // The adapter is built over mVerses itself, not a copy, for the
                            // unfiltered view.
                            displayListView(mVerses);
                        } else {
                            int solidFilterColor = spinnerAdapter.getItem(position);

                            // Display list filtered by the selected color
                            displayListView(getFilteredVerses(solidFilterColor));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Starting on position 0 means the first list the user sees is the unfiltered one,
                // drawn through the listener above.
                spinner.setSelection(0);
            }
        }
    }

    /*
     * Filters all verses marked with a specific color from the main list
     */
    private Vector<Verse> getFilteredVerses(int filterColor) {
        // Collects matches in their original order into a new vector; for colors A, B, A and
        // filter A the result holds the first and third verse, and an empty mVerses gives an empty
        // result.
        Vector<Verse> filteredVerses = new Vector<Verse>();
        for (Verse currentVerse : mVerses) {
            // Colors are compared as exact int values, so the spinner's color values must match
            // those stored on the verses.
            if (currentVerse.getHighLightColor() == filterColor) {
                filteredVerses.add(currentVerse);
            }
        }
        return filteredVerses;
    }

    @Override
    public void onItemDeleted() {
        // Inform the parent ReaderFragment that the highlighted verses have been deleted
        Fragment readerFragment = getTargetFragment();
        if (readerFragment != null) {
            // The request code is the 0 given to setTargetFragment in onCreate, and no result
            // Intent is sent, only the RESULT_ITEMS_DELETED code.
            readerFragment.onActivityResult(getTargetRequestCode(), RESULT_ITEMS_DELETED, null);
        }
    }
}
