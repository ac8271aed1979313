/*
 * Shows the user's bookmarks grouped by label in an expandable list, with menu actions to expand
 * or collapse every group. The labels come from a shared QueryBookmarksTask whose callbacks set
 * the running flag and the label list; updateUi then picks one of four views (progress bar, error,
 * empty state or list). Across recreation, the flag and each label are written to the state bundle
 * and read back in onCreate, so the query only runs again when no label list was saved. Group
 * expand, group collapse and label-count changes all invalidate the options menu, and a deleted
 * item is reported to the ReaderFragment found by tag in onCreate.
 */
package de.dravofen.bible.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.BookmarksExpandableListAdapter;
import de.dravofen.bible.interfaces.OnLabelCountChangedListener;
import de.dravofen.bible.interfaces.QueryBookmarksListener;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.tasks.QueryBookmarksTask;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BookmarkSwipeDismissListViewTouchListener;
import de.dravofen.bible.utilities.ResourceUtils;

import java.util.Vector;

public class BookmarksFragment extends Fragment implements ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener, OnLabelCountChangedListener, QueryBookmarksListener {

    /**
     * Labels are stored one Parcelable per key plus a count; for example, three labels give
     * KEY_LABEL_COUNT = 3 and keys KEY_LABEL_0, KEY_LABEL_1 and KEY_LABEL_2, which onCreate reads
     * back in index order.
     */
    private static final String KEY_QUERY_BOOKMARKS_TASK_RUNNING = "KEY_QUERY_BOOKMARKS_TASK_RUNNING";
    private static final String KEY_LABEL_COUNT = "KEY_LABEL_COUNT";
    private static final String KEY_LABEL_PREFIX = "KEY_LABEL_";
    /**
     * Result code that onItemDeleted passes to the target fragment's onActivityResult.
     */
    public static final int RESULT_ITEMS_DELETED = 2000;
    public static final String TAG = "BookmarksFragment";
    /**
     * Stays null until a query result arrives, and updateUi shows the error view if the result
     * itself is null; an empty list shows the empty-state message instead.
     */
    private Vector<Label> mLabels;
    private boolean mQueryBookmarksTaskRunning = false;
    private RelativeLayout mFragmentLayout;
    private MenuItem mExpandItem;
    private BookmarksExpandableListAdapter mAdapter;
    private MenuItem mCollapseItem;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The count is written only when labels exist, so onCreate can use containsKey to tell a
        // loaded list from an unloaded one, and an unloaded one triggers a new query in
        // onCreateView.
        outState.putBoolean(KEY_QUERY_BOOKMARKS_TASK_RUNNING, mQueryBookmarksTaskRunning);
        if (mLabels != null) {
            outState.putInt(KEY_LABEL_COUNT, mLabels.size());
            for (int i = 0; i < mLabels.size(); i++) {
                outState.putParcelable(KEY_LABEL_PREFIX + i, mLabels.get(i));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BibleLog.d(TAG, "onCreate()");

        if (savedInstanceState != null){
            // Sets the app's class loader on the bundle before anything reads it, so the saved
            // Label parcelables can be rebuilt in the loop below.
            savedInstanceState.setClassLoader(this.getClass().getClassLoader());
        }
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mQueryBookmarksTaskRunning = savedInstanceState.getBoolean(KEY_QUERY_BOOKMARKS_TASK_RUNNING);
            // Without the count key, mLabels stays null, and onCreateView then attaches to or
            // starts the query.
            if (savedInstanceState.containsKey(KEY_LABEL_COUNT)) {
                mLabels = new Vector<Label>();
                int labelCount = savedInstanceState.getInt(KEY_LABEL_COUNT);
                for (int i = 0; i < labelCount; i++) {
                    mLabels.add(savedInstanceState.getParcelable(KEY_LABEL_PREFIX + i));
                }
            }
        }

        // Establish the link between the target fragment and this one via its tag.
        Fragment readerFragment = getFragmentManager().findFragmentByTag("ReaderFragment");
        // Without a ReaderFragment there is no target, so onItemDeleted reports nothing.
        if (readerFragment != null) {
            setTargetFragment(readerFragment, 0);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BibleLog.d(TAG, "onCreateView()");

        mFragmentLayout = (RelativeLayout) inflater.inflate(R.layout.bookmarks_fragment, container, false);

        // The task is one shared instance, so a recreated fragment re-registers itself as listener
        // and rejoins a query already in flight instead of starting a second one.
        if (mLabels == null) {
            QueryBookmarksTask task = QueryBookmarksTask.getInstance(getActivity());
            task.setListener(this);
            if (!QueryBookmarksTask.isRunning()) {
                task.execute();
            }
            // Set before updateUi so the progress bar shows until onQueryBookmarksTaskFinished
            // clears it.
            mQueryBookmarksTaskRunning = true;
        }

        updateUi();

        return mFragmentLayout;
    }

    @Override
    public void onQueryBookmarksTaskStarted() {
        BibleLog.d(TAG, "onQueryBookmarksTaskStarted()");

        mQueryBookmarksTaskRunning = true;
        displayProgressBar();
    }

    @Override
    public void onQueryBookmarksTaskFinished(Vector<Label> results) {
        BibleLog.d(TAG, "onQueryBookmarksTaskFinished()");

        mQueryBookmarksTaskRunning = false;
        mLabels = results;
        updateUi();
    }

    @Override
    public void onDestroy() {
        BibleLog.w(TAG, "onDestroy()");
        // getExistingInstance is used so no new task is made just to detach; clearing the listener
        // keeps later callbacks from reaching this destroyed fragment.
        QueryBookmarksTask task = QueryBookmarksTask.getExistingInstance(getActivity());
        if (task != null) {
            task.setListener(null);
        }
        super.onDestroy();
    }

    private void updateUi() {
        // The order sets priority: a running query always shows the progress bar, then null labels
        // give the error view, then zero labels the empty state, and only a non-empty list reaches
        // the list view.
        if (mQueryBookmarksTaskRunning) {
            displayProgressBar();
        } else {
            if ((mLabels == null)) {
                displayErrorMsg();
            } else if (mLabels.size() == 0) {
                displayEmptyStateMsg();
            } else {
                displayListView();
            }
        }
    }

    /**
     * Marks the bookmarks entry in MainActivity's navigation drawer and switches the action bar to
     * a plain title with standard navigation; this requires the host to be a MainActivity.
     */
    @Override
    public void onResume() {
        ((MainActivity) getActivity()).onNavigationDrawerItemSelected(MainActivity.POSITION_BOOKMARKS);

        // Show title and hide navNav
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.bookmarks_actionbar_title);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        super.onResume();
    }

    /**
     * Builds a new adapter over mLabels on every call, wiring it as the list's click, long-click
     * and swipe-to-delete handler; the other state views are hidden first.
     */
    private void displayListView() {
        if (mFragmentLayout == null) {
            BibleLog.e(TAG, "displayListView() - mFragmentLayout == null");
            return;
        } else {
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_progressbar).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_error_message_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_message_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_hint_tv).setVisibility(View.GONE);
        }

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity == null) {
            BibleLog.e(TAG, "displayListView() - getActivity() == null");
            return;
        }

        // SetUpExpandableListView
        final ExpandableListView listView = mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview);
        listView.setVisibility(View.VISIBLE);
        listView.setSaveEnabled(true);

        mAdapter = new BookmarksExpandableListAdapter(appCompatActivity, mLabels, this);


        listView.setAdapter(mAdapter);
        // Listeners
        listView.setOnChildClickListener(mAdapter);
        listView.setOnGroupClickListener(mAdapter);
        listView.setOnItemLongClickListener(mAdapter);

        // Swipe to delete
        BookmarkSwipeDismissListViewTouchListener touchListener =
                new BookmarkSwipeDismissListViewTouchListener(
                        listView, mAdapter, R.id.bookmark_undo_list_item_foreground, R.id.includable_undo_list_item_background_container,
                        R.id.includable_undo_list_item_background_button
                );
        listView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        listView.setOnScrollListener(touchListener.makeScrollListener());

        // Only if there is just one label expand it at startup
        if (mLabels.size() == 1) {
            // Expanding is posted to run later, after the adapter set above is in place; by then
            // the group listeners registered below are attached, so this expand also refreshes the
            // menu.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.expandGroup(0);
                }
            });

        }
        listView.setOnGroupCollapseListener(this);
        listView.setOnGroupExpandListener(this);

        // Set proper indentation for indicators programmatically.
        // The left bound is 0 px and the right bound comes from 56 passed through
        // ResourceUtils.getPixel, so the indicator sits at the start of each group row.
        int ABSOLUTE_INDENT_IN_DP = 56;
        int ABSOLUTE_INDENT_LEFT_IN_DP = 0;
        int INDENT_IN_PIXEL_LEFT = ResourceUtils.getPixel(ABSOLUTE_INDENT_LEFT_IN_DP, appCompatActivity);
        int INDENT_IN_PIXEL_RIGHT = ResourceUtils.getPixel(ABSOLUTE_INDENT_IN_DP, appCompatActivity);
        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // get the absolute left/right bounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            listView.setIndicatorBounds(INDENT_IN_PIXEL_LEFT, INDENT_IN_PIXEL_RIGHT);
        } else {
            listView.setIndicatorBoundsRelative(INDENT_IN_PIXEL_LEFT, INDENT_IN_PIXEL_RIGHT);
        }

        // Refresh the options menu now that the labels are shown.
        appCompatActivity.supportInvalidateOptionsMenu();
    }

    private void displayEmptyStateMsg() {
        if (mFragmentLayout != null) {
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_progressbar).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_error_message_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_message_tv).setVisibility(View.VISIBLE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_hint_tv).setVisibility(View.VISIBLE);
        } else {
            BibleLog.e(TAG, "displayEmptyStateMsg() - mFragmentLayout == null");
        }

    }

    private void displayProgressBar() {
        if (mFragmentLayout != null) {
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_message_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_hint_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_error_message_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_progressbar).setVisibility(View.VISIBLE);
        } else {
            BibleLog.e(TAG, "displayProgressBar() - mFragmentLayout == null");
        }
    }

    private void displayErrorMsg() {
        if (mFragmentLayout != null) {
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_message_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_empty_hint_tv).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_progressbar).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.bookmarks_fragment_error_message_tv).setVisibility(View.VISIBLE);
        } else {
            BibleLog.e(TAG, "displayErrorMsg() - mFragmentLayout == null");
        }
    }

    /**
     * Shows Expand only while some group is collapsed and Collapse only while some group is
     * expanded; for example, with three groups and one expanded, both items show.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        BibleLog.d(TAG, "onPrepareOptionsMenu()");

        if (mExpandItem != null) {
            mExpandItem.setVisible(!areAllGroupsExpanded());
        }
        if (mCollapseItem != null) {
            mCollapseItem.setVisible(!areAllGroupsCollapsed());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_bookmars, menu);

        // Items are cached so onPrepareOptionsMenu can toggle them; until this runs they are null
        // and are skipped there.
        mCollapseItem = menu.findItem(R.id.bookmarks_menu_item_collapse);
        mExpandItem = menu.findItem(R.id.bookmarks_menu_item_expand);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.bookmarks_menu_item_collapse: {
                final ExpandableListView listView = mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview);
                // Each collapse fires onGroupCollapse, which refreshes the menu so Collapse hides
                // once every group is closed.
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    listView.collapseGroup(i);
                }
                break;
            }

            case R.id.bookmarks_menu_item_expand: {
                final ExpandableListView listView = mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview);
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    // The true argument animates each expansion; each call fires onGroupExpand,
                    // which refreshes the menu.
                    listView.expandGroup(i, true);
                }
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns true when there is no adapter or no group, so in those cases Expand and Collapse are
     * both hidden.
     */
    private boolean areAllGroupsExpanded() {
        boolean allExpanded = true;
        if (mAdapter != null) {
            ExpandableListView listView = mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview);

            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                if (!listView.isGroupExpanded(i)) {
                    allExpanded = false;
                    break;
                }
            }
        }
        return allExpanded;
    }

    private boolean areAllGroupsCollapsed() {
        boolean allCollapsed = true;
        if (mAdapter != null) {
            ExpandableListView listView = mFragmentLayout.findViewById(R.id.bookmarks_fragment_expandable_listview);

            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                if (listView.isGroupExpanded(i)) {
                    allCollapsed = false;
                    break;
                }
            }
        }
        return allCollapsed;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Guards against callbacks arriving while the fragment is detached, when getActivity
        // returns null.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLabelCountChanged(int groupCount) {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onItemDeleted() {
        // The target is the ReaderFragment linked in onCreate, with request code 0; no Intent data
        // is sent, only the result code.
        Fragment readerFragment = getTargetFragment();
        if (readerFragment != null) {
            readerFragment.onActivityResult(getTargetRequestCode(), RESULT_ITEMS_DELETED, null);
        }
    }
}
