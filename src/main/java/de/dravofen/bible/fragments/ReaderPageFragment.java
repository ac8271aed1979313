/*
 * Shows one chapter of one bible as a list of verses, and loads the chapter in the background when
 * it is not already held. The host calls init with the bible, book and chapter, and may call
 * setSelectedVerse, before the view is built. onCreateView then reuses a chapter restored from the
 * saved state, or registers itself as listener on a QueryChapterTask looked up by those same three
 * values. updateUi uses mTaskRunning and mChapter to choose between a progress bar, an error text
 * and the verse list, and it runs again when the task reports back. onDestroy detaches the
 * listener so a late result no longer reaches this fragment.
 */
package de.dravofen.bible.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dravofen.bible.R;
import de.dravofen.bible.adapters.ReaderListAdapter;
import de.dravofen.bible.interfaces.QueryChapterListener;
import de.dravofen.bible.models.Chapter;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.tasks.QueryChapterTask;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.ResourceUtils;

import java.util.Vector;

/**
 * This Fragment displays a single chapter.
 * It uses a QueryChapterTask which fetches the chapter we want to display.
 */
public class ReaderPageFragment extends Fragment implements QueryChapterListener {

	public static final String TAG = "-> ReaderPageFragment";
	
	// KEYs
	private static final String KEY_BOOKMARKED_VERSES_PREFIX = "KEY_BOOKMARKED_VERSES_PREFIX";
    /**
     * Bookmarked verses go into the Bundle as one count entry plus one Parcelable per verse,
     * stored under the prefix followed by its index; two verses give KEY_BOOKMARKED_VERSES_PREFIX0
     * and KEY_BOOKMARKED_VERSES_PREFIX1.
     */
    private static final String KEY_BOOKMARKED_VERSES_COUNT = "KEY_BOOKMARKED_VERSES_COUNT";

	// references to the widgets
	private RelativeLayout mContentLayout; // base view
	private ListView mListView; // content view
	
	// the list adapter
	private ReaderListAdapter mAdapter;
	
	/**
	 * True from the moment onCreateView asks for the chapter until onQueryChapterTaskFinished
	 * runs; while it is true, updateUi shows only the progress bar.
	 */
	private boolean mTaskRunning = false;
	/**
	 * Null until the task delivers the chapter or onCreate restores it; a non-null value makes
	 * onCreateView skip the query.
	 */
	private Chapter mChapter;
    private Vector<Verse> mBookmarkedVerses;

	/**
	 * These four values identify the chapter to load and are saved and restored with the fragment,
	 * so init is only needed on first creation.
	 */
	private long mBibleId;
	private int mBookNumber;
	private int mChapterNumber;
	private String mBibleShortName;

    private int mSelectedVerseIndex = -1; // -1 means no verse is selected

    /**
     * Must run before onCreateView, because the task lookup there uses these values.
     */
    public void init(long bibleId, String bibleShortName, int bookNr, int chapterNr) {
        mBibleId = bibleId;
        mBookNumber = bookNr;
        mChapterNumber = chapterNr;
        mBibleShortName = bibleShortName;
    }

    /**
     * Only displayChapter reads this, so setting it after the chapter is shown has no effect until
     * the list is displayed again.
     */
    public void setSelectedVerse(int verseIndex) {
        BibleLog.e(TAG, "setting index for chapter-number " + mChapterNumber + " : " + verseIndex);
        mSelectedVerseIndex = verseIndex;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		BibleLog.d(TAG, "onSaveInstanceState()");

		outState.putLong("KEY_BIBLE_ID", mBibleId);
		outState.putInt("BOOK_NUMBER", mBookNumber);
		outState.putInt("CHAPTER_NUMBER", mChapterNumber);
		// Saving the loaded chapter lets a recreated fragment show it without querying again.
		outState.putParcelable("CHAPTER", mChapter);
		outState.putString("BIBLE_SHORT_NAME", mBibleShortName);

        if(mBookmarkedVerses != null) {
            outState.putInt(KEY_BOOKMARKED_VERSES_COUNT, mBookmarkedVerses.size());
            for(int i = 0; i < mBookmarkedVerses.size(); i++) {
                outState.putParcelable(KEY_BOOKMARKED_VERSES_PREFIX + i, mBookmarkedVerses.get(i));
            }
        }

        super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The class loader is set before super.onCreate and before the reads below, because the
		// Bundle holds this app's Parcelable Chapter and Verse objects.
		if(savedInstanceState != null) {
			savedInstanceState.setClassLoader(this.getClass().getClassLoader());
		}
		
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			BibleLog.d(TAG, "restoring ReaderPageFragment");
			
			mBibleId = savedInstanceState.getLong("KEY_BIBLE_ID");
			mBookNumber = savedInstanceState.getInt("BOOK_NUMBER");
			mChapterNumber = savedInstanceState.getInt("CHAPTER_NUMBER");
			mChapter = savedInstanceState.getParcelable("CHAPTER");
			mBibleShortName = savedInstanceState.getString("BIBLE_SHORT_NAME");

            // The count key is written only when the list was non-null, so if the key is absent
            // mBookmarkedVerses stays null rather than empty.
            if(savedInstanceState.containsKey(KEY_BOOKMARKED_VERSES_COUNT)) {
                mBookmarkedVerses = new Vector<Verse>();
                int size = savedInstanceState.getInt(KEY_BOOKMARKED_VERSES_COUNT);

                for(int i = 0; i < size; i++) {
                    mBookmarkedVerses.add(savedInstanceState.getParcelable(KEY_BOOKMARKED_VERSES_PREFIX + i));
                }
            }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		BibleLog.d(TAG, "onCreateView() - Chapter "  + mChapterNumber + " " + mBibleShortName);

		// inflate layout
		mContentLayout = (RelativeLayout) inflater.inflate(R.layout.reader_page_fragment, null);

		// get widget references
		mListView = mContentLayout.findViewById(R.id.reader_page_fragment_listview);

		BibleLog.d(TAG, "mChapter == null : " + String.valueOf(mChapter == null));
		
		// query chapter in background
		if(mChapter == null) {
			// The task is looked up by bible, book and chapter rather than created directly; if it
			// is already running, it is not started again and only receives this fragment as its
			// new listener.
			QueryChapterTask task = QueryChapterTask.getInstance(getActivity(), mBibleId, mBookNumber, mChapterNumber);
			task.setListener(this);
			
			if(!task.isRunning()) {
				BibleLog.d(TAG, "starting new task...");
				task.execute(); // only start task if it isnt already running
			}
			
			// Set even when the task was already running, so updateUi shows the progress bar until
			// the callback arrives.
			mTaskRunning = true;
		}

		updateUi();
		
		return mContentLayout;
	}

	@Override
	public void onDestroy() {
		BibleLog.d(TAG, "onDestroy() called on chapter-number " + String.valueOf(mChapterNumber) + " " + mBibleShortName);
		
		// Uses the same three values as onCreateView; if no task exists for them, there is nothing
		// to detach.
		QueryChapterTask task = QueryChapterTask.getExistingInstance(mBibleId, mBookNumber, mChapterNumber);
		
		if(task != null) {
			task.setListener(null);
		}
		
		super.onDestroy();
	}

	@Override
	public void onQueryChapterTaskStarted() {
		// ignore
	}
	
	@Override
	public void onQueryChapterTaskFinished(Chapter c) {
		BibleLog.d(TAG, "onQueryChapterTaskFinished() " + String.valueOf(mChapterNumber) + " " + mBibleShortName);

		// Cleared before updateUi so the result is shown; a null or empty chapter then shows the
		// error text instead.
		mTaskRunning = false; // task is done
		mChapter = c;
		
		updateUi();
	}
	
	/**
	 * convenience method for updating the ui from a single source 
	 */
	private void updateUi() {
		if(mTaskRunning) { // task seems to be running so display progressbar
			displayProgressBar();
		} else { 
			// An empty chapter is handled the same way as a failed load.
			if(mChapter == null || mChapter.size() == 0) {
				displayErrorMessage(R.string.reader_page_fragment_error_loading_chapter);
			} else {
				displayChapter();
			}
		}
	}
	
	private void displayChapter() {
		BibleLog.d(TAG, "displayChapter() called on chapter-number " + String.valueOf(mChapterNumber) + " " + mBibleShortName);

		// The callback can arrive after the fragment has lost its activity, and the adapter needs
		// that activity, so in that case the list is left unchanged.
		if(getActivity() == null) {
			BibleLog.w(TAG, "getActivity() == null on Book " + mBookNumber + " Chapter " + mChapterNumber);
		} else {
			mContentLayout.findViewById(R.id.reader_page_fragment_progressbar).setVisibility(View.GONE);
			mContentLayout.findViewById(R.id.reader_page_fragment_error_message_tv).setVisibility(View.GONE);

			mListView.setVisibility(View.VISIBLE);

			AppCompatActivity a = (AppCompatActivity) getActivity();

			mAdapter = new ReaderListAdapter(a, mChapter.getVerses(), mBibleShortName);
			mListView.setAdapter(mAdapter);

            if(mSelectedVerseIndex != -1) {
                // Posting delays setSelection until the list has been laid out with the new
                // adapter; inside run the view is looked up again and skipped if missing.
                mContentLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        ListView lv = mContentLayout.findViewById(R.id.reader_page_fragment_listview);
                        if (lv != null) {
                            lv.setSelection(mSelectedVerseIndex);
                        }
                    }
                });
            }
		}
	}
	
	private void displayProgressBar() {
		mListView.setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.reader_page_fragment_error_message_tv).setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.reader_page_fragment_progressbar).setVisibility(View.VISIBLE);
	}
	
	private void displayErrorMessage(int textResourceId) {
		mListView.setVisibility(View.GONE);
		mContentLayout.findViewById(R.id.reader_page_fragment_progressbar).setVisibility(View.GONE);

		TextView tv = mContentLayout.findViewById(R.id.reader_page_fragment_error_message_tv);
		tv.setVisibility(View.VISIBLE);
		tv.setText(textResourceId);
	}

    /**
     * Returns the list position of the verse that should count as the top one, or 0 when no list
     * view exists yet.
     */
    public int getFirstVisibleVerseIndex() {
        int index = 0;

        if(mListView != null) {
            View firstVisibleItem = mListView.getChildAt(0);
            if(firstVisibleItem != null) {
                int top = firstVisibleItem.getTop();
                int height = firstVisibleItem.getHeight();
                float verticalPadding = getActivity().getResources().getDimension(R.dimen.verse_tv_vertical_padding);
                int barHeight = ResourceUtils.getPixel(16, getActivity());

                // The first row counts as scrolled past when its visible bottom, minus its padding
                // on both sides, lies within barHeight of the list top. For example, with top -80,
                // height 100 and padding 4 the result is 100 - 80 - 8 = 12, so with a barHeight of
                // 24 the position of the next row is returned.
                if(height + top - 2f * verticalPadding <= barHeight) {
                    index = mListView.getFirstVisiblePosition() + 1;
                } else {
                    index = mListView.getFirstVisiblePosition();
                }
            } else {
                // No child is laid out yet, so only the adapter position is used.
                index = mListView.getFirstVisiblePosition();
            }
        }

        return index;
    }

}
