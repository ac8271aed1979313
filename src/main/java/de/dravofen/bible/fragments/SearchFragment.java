/*
 * Runs a search over the current bible and lists the matching verses, limited to a chosen set of
 * book numbers. A query comes in through the fragment arguments, through setQuery followed by
 * executeSearch, or through the toolbar SearchView. executeSearch starts a SearchTask, whose
 * started and finished callbacks switch the layout between a progress bar, the result list and an
 * error text. The query, the results (when there are few enough), the chosen books and the bible
 * are kept across recreation, and onCreateView either reattaches to a task that is still running
 * or runs the query again when no results were restored. The settings dialog reports new book
 * choices through onBooksSelected, which searches again.
 */
package de.dravofen.bible.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.ReaderListAdapter;
import de.dravofen.bible.interfaces.OnBooksSelectedListener;
import de.dravofen.bible.interfaces.SearchListener;
import de.dravofen.bible.models.Bible;
import de.dravofen.bible.models.Book;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.tasks.SearchTask;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SearchFragment extends Fragment implements SearchListener, OnBooksSelectedListener {
	
	/* Constants */
	public static final String TAG = "SearchFragment";
	/**
	 * Results and chosen books are each stored as a count entry plus one entry per item, under the
	 * prefix followed by its index; two results give RESULT_0 and RESULT_1.
	 */
	private static final String KEY_QUERY = "QUERRY";
	private static final String KEY_RESULT_PREFIX = "RESULT_";
	private static final String KEY_RESULT_COUNT = "RESULT_COUNT";
	private static final String KEY_SELECTED_BOOK_PREFIX = "SELECTED_BOOK_";
	private static final String KEY_SELECTED_BOOKS_COUNT = "SELECTED_BOOKS_COUNT";
	private static final String KEY_BIBLE = "BIBLE";
	/**
	 * Above this count no results are saved, so mResults stays null after a restore and
	 * onCreateView runs the query again.
	 */
	private static final int MAX_SAVED_RESULTS = 100;
	
	/* Data */
	private String mQuery;
	private Vector<Verse> mResults;
	private Bible mBible;
	/**
	 * Starts empty; onCreateView fills it with every book number of the bible while it is still
	 * empty, so a fresh selection covers all books.
	 */
	private List<Integer> mSelectedBookNumbers = new ArrayList<>();
	
	/* Views */
	private RelativeLayout mContentLayout;
	private SearchView mSearchView;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putString(KEY_QUERY, mQuery);
		
		// A result takes about half a kilobyte; thousands would pass the binder's 1 MB limit.
		// Without saved results the query runs again.
		if(mResults != null && mResults.size() <= MAX_SAVED_RESULTS) {
			outState.putInt(KEY_RESULT_COUNT, mResults.size());
		
			// save results
			for(int i = 0; i < mResults.size(); i++) {
				outState.putParcelable(KEY_RESULT_PREFIX + i, mResults.get(i));
			}
		}
		
		if(mSelectedBookNumbers != null) {
			outState.putInt(KEY_SELECTED_BOOKS_COUNT, mSelectedBookNumbers.size());
			
			// save selected books
			for(int i = 0; i < mSelectedBookNumbers.size(); i++) {
				outState.putInt(KEY_SELECTED_BOOK_PREFIX + i, mSelectedBookNumbers.get(i));
			}
		}
		
		// The bible is saved together with its books, so onCreateView does not need to query the
		// provider again.
		outState.putParcelable(KEY_BIBLE, mBible);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		BibleLog.d(TAG, "onCreate()");

		if(savedInstanceState != null) {
			// Set before super.onCreate and before the reads below, so the Bundle can unmarshal
			// the app's Verse and Bible Parcelables.
			savedInstanceState.setClassLoader(this.getClass().getClassLoader());
		}
		
		super.onCreate(savedInstanceState);
		
		// Without this call onCreateOptionsMenu is never invoked, and neither the SearchView nor
		// the settings item appears.
		setHasOptionsMenu(true); // we use our own searchView
		
		if(savedInstanceState != null) { // restore
			BibleLog.d(TAG, "restoring from savedInstanceState");
			
			// restore query (might be null)
			mQuery = savedInstanceState.getString(KEY_QUERY);
			
			// restore results
			if(savedInstanceState.containsKey(KEY_RESULT_COUNT)) {
				// If the count key is missing, no results were saved: either there were none or
				// there were more than MAX_SAVED_RESULTS.
				int count = savedInstanceState.getInt(KEY_RESULT_COUNT);
				mResults = new Vector<>();
				
				for(int i = 0; i < count; i++) {
					mResults.add(savedInstanceState.getParcelable(KEY_RESULT_PREFIX + i));
				}
			}
			
			// restore selected books
			if(savedInstanceState.containsKey(KEY_SELECTED_BOOKS_COUNT)) {
				int count = savedInstanceState.getInt(KEY_SELECTED_BOOKS_COUNT);
				mSelectedBookNumbers = new ArrayList<>();
				
				for(int i = 0; i < count; i++) {
					mSelectedBookNumbers.add(savedInstanceState.getInt(KEY_SELECTED_BOOK_PREFIX + i));
				}
			}
			
			// restore bible 
			mBible = savedInstanceState.getParcelable(KEY_BIBLE);
		} else { // no savedInstanceState
			
			// check arguments and get query when fragment was created from within searchable activity
			if(getArguments() != null) {
				BibleLog.d(TAG, "using Arguments");
				// Read only on first creation; after recreation the saved query is used instead.
				mQuery = getArguments().getString("query");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BibleLog.d(TAG, "onCreateView()");
		
		mContentLayout = (RelativeLayout) inflater.inflate(R.layout.search_fragment, container, false);
		
		// A bible restored from state already has its books; a freshly loaded one gets its books
		// queried at once, because both the book selection and the settings dialog need them.
		if(mBible == null) { // get instance of bible if we dont have one already
			long bibleId = Settings.getBibleId(getActivity());
			mBible = BibleProviderUtils.getBible(bibleId, getActivity(), true);
			mBible.setBooks(BibleProviderUtils.queryBooks(bibleId, getActivity()));
		}
		
		// initialize mSelectedBookNumbers if not present
		if(mSelectedBookNumbers == null || mSelectedBookNumbers.size() == 0) {
			if(mSelectedBookNumbers == null)
				mSelectedBookNumbers = new ArrayList<>();
			
			// When no choice has been made, every book of the bible is selected, so a bible with n
			// books yields n numbers.
			for(Book book : mBible.getBooks()) {
				mSelectedBookNumbers.add(book.getNumber());
			}
		}
		
		// check if task is running and display progress bar if so
		if(SearchTask.isRunning()) {
			// the running task reports to this fragment from now on
			SearchTask.getInstance(getActivity(), mBible.getId(), mQuery, mSelectedBookNumbers).setListener(this);
			// The progress bar stays visible until onSearchTaskFinished replaces it.
			displayProgressBar();
		} else {
			
			// check if we have results from savedInstanceState to show
			if(mResults != null && mBible != null) {
				// Restored results are shown without searching again.
				displayResults();
			} else if(mQuery != null){ // not running but we have a mQuery -> execute search
				// Reached after a restore when there were too many results to save, or on first
				// creation with a query taken from the arguments.
				executeSearch();
			} // else we have no mQuery so just display searchView in the toolbar
		}

		return mContentLayout;
	}
	
	@Override
	public void onResume() {
		BibleLog.d(TAG, "onResume()");
		
		((MainActivity)getActivity()).onNavigationDrawerItemSelected(MainActivity.POSITION_SEARCH);
		
		SearchSettingsDialogFragment settingsDialog = (SearchSettingsDialogFragment) getChildFragmentManager().findFragmentByTag("SearchSettingsDialogFragment");
		
		// update listener on SearchSettingsDialogFragment if it is currently visible
		if(settingsDialog != null) {
			// After recreation the dialog still holds the old fragment as its listener; pointing
			// it at this instance makes onBooksSelected reach the current fragment.
			settingsDialog.setListener(this);
		}
		
		super.onResume();
	}
	
	/**
	 * Only stores the query; the caller must call executeSearch to run it.
	 */
	public void setQuery(String query) {
		BibleLog.d(TAG, "setQuery()");
		
		mQuery = query;
	}
	
	/**
	 * SearchTask.isRunning is checked without regard to the query, so while any search is running
	 * a new call only logs a warning and its query is not searched.
	 */
	public void executeSearch() {
		BibleLog.d(TAG, "executeSearch()");
		
		// Without an activity the task cannot be created, so nothing is started.
		if(getActivity() == null) { // safety
			BibleLog.e(TAG, "getActivity() returns null while performing executeSearch()");
		} else if(mBible == null) {
            displayErrorMessage();
        } else if(!SearchTask.isRunning()) {
			SearchTask task = SearchTask.getInstance(getActivity(), mBible.getId(), mQuery, mSelectedBookNumbers);
			task.setListener(this);
			task.execute();
		} else {
			BibleLog.w(TAG, "SearchTask already running");
		}
	}

	@Override
	public void onSearchTaskStarted() {
		BibleLog.d(TAG, "onSearchTaskStarted()");
		displayProgressBar();
	}

	@Override
	public void onSearchTaskFinished(Vector<Verse> results) {
		BibleLog.d(TAG, "onSearchTaskFinished()");
		
		mResults = results;
		
		// A null result list means the search failed; an empty list still shows a result count of
		// 0.
		if(mResults == null && mBible != null) {
			displayErrorMessage();
		} else {
			displayResults();
		}
	}
	
	private void displayProgressBar() {
		BibleLog.d(TAG, "displayProgressBar()");
		mContentLayout.findViewById(R.id.search_fragment_error_message_tv).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_listview).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_results_tv).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_results_tv_underline).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_progressbar).setVisibility(View.VISIBLE);
	}
	
	private void displayResults() {
		BibleLog.d(TAG, "displayResults()");

		// display all the stuff
		mContentLayout.findViewById(R.id.search_fragment_error_message_tv).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_progressbar).setVisibility(View.GONE);
		final TextView resultsTv = mContentLayout.findViewById(R.id.search_fragment_results_tv);
		resultsTv.setVisibility(View.VISIBLE);
		// For example, 12 results produce the header "12 " followed by the search_results text.
		resultsTv.setText(mResults.size() + " " + getText(R.string.search_results));

		// the underline is only shown below Lollipop
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mContentLayout.findViewById(R.id.search_fragment_results_tv_underline).setVisibility(View.GONE);
		} else {
			mContentLayout.findViewById(R.id.search_fragment_results_tv_underline).setVisibility(View.VISIBLE);
		}

		final ListView list = mContentLayout.findViewById(R.id.search_fragment_listview);
		list.setVisibility(View.VISIBLE);
		list.setFastScrollEnabled(true);

		// always show scroll indicators
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			list.setFastScrollAlwaysVisible(true);
		}
		
		if(mBible == null) {
			displayErrorMessage();
		} else {
			// A new adapter is built on every call, and it is given the query along with the
			// verses.
			ReaderListAdapter adapter = new ReaderListAdapter((AppCompatActivity) getActivity(), mResults, mBible.getShortName());
			adapter.setSearchQuery(mQuery);
			list.setAdapter(adapter);

			// remove focus from SearchView when results appear
			if(mSearchView != null) {
				mSearchView.clearFocus();
			}
		}
	}
	
	private void displayErrorMessage() {
		BibleLog.d(TAG, "displayErrorMessage()");
		
		mContentLayout.findViewById(R.id.search_fragment_progressbar).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_listview).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_results_tv).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_results_tv_underline).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.search_fragment_error_message_tv).setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BibleLog.d(TAG, "onCreateOptionsMenu()");

		inflater.inflate(R.menu.menu_search, menu);

		// collapse or expand MenuItem based on current state
		final MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item_search);
		// Kept in a field so displayResults can take focus away from it once results arrive.
		mSearchView = (SearchView) searchMenuItem.getActionView();
		mSearchView.setQueryHint(getText(R.string.search_hint));

		// setup widget
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// Fills in the field with the current query without submitting it.
		mSearchView.setQuery(mQuery, false);

		// While there are no results, the search field opens expanded so the user can type right
		// away.
		if(mResults == null || mResults.size() == 0){
			MenuItemCompat.expandActionView(searchMenuItem);
		}

		// collapse item again if the searchview isn't focused
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// Losing focus collapses the field and clears its text; mQuery and the results
					// are left unchanged.
					searchMenuItem.collapseActionView();
					mSearchView.setQuery(null, false);
				}
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.search_menu_item_settings:
				// The dialog receives the bible's books and the current selection, and reports the
				// new choice back to this fragment through onBooksSelected.
				SearchSettingsDialogFragment.showDialog(mBible.getBooks(), mSelectedBookNumbers, this, getChildFragmentManager());
				ret = true;
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onBooksSelected(List<Integer> selectedBookNumbers) {
		// An empty query skips the search, so the new selection only takes effect with the next
		// query.
		mSelectedBookNumbers = selectedBookNumbers;
		
		if(!TextUtils.isEmpty(mQuery)) {  // only execute search if we have a mQuery
			executeSearch();
		}
	}
	
}
