/*
 * Shows one book of a selected Bible as a swipeable chapter pager, with the Bible picked from a
 * toolbar spinner and the book and chapter picked from dialogs. The reading position is a Bible id
 * plus book, chapter and verse indexes. onCreate takes it from the saved state, the arguments or
 * Settings, and onPause writes it back to Settings. onResume either hands off to MainActivity,
 * reuses loaded Bibles, or listens to QueryBiblesTask or QueryBooksTask. Loaded Bibles fill the
 * spinner, choosing a Bible loads its books when needed, and loaded books build the pager in
 * setUpViewPager.
 */
package de.dravofen.bible.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.adapters.ReaderPagerAdapter;
import de.dravofen.bible.interfaces.QueryBiblesListener;
import de.dravofen.bible.interfaces.QueryBooksListener;
import de.dravofen.bible.models.Bible;
import de.dravofen.bible.models.Book;
import de.dravofen.bible.tasks.QueryBiblesTask;
import de.dravofen.bible.tasks.QueryBooksTask;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

import java.util.Vector;

/**
 * Main content fragment with PagerTabStrip and ViewPager:
 */
public class ReaderFragment extends Fragment
    implements QueryBiblesListener, QueryBooksListener {

  /**
   * These keys are shared by the saved-state bundle and the fragment arguments; a caller opening
   * the reader at a passage puts these four values into the arguments read by onCreate.
   */
  public static final String KEY_BIBLE_ID = "KEY_BIBLE_ID";
  public static final String KEY_BOOK_INDEX = "KEY_BOOK_INDEX";
  public static final String KEY_CHAPTER_INDEX = "KEY_CHAPTER_INDEX";
  public static final String KEY_VERSE_INDEX = "KEY_VERSE_INDEX";

  /**
   * Within this class this tag only serves as the base of the per-instance log tag built in
   * onCreate.
   */
  public static final String FRAGMENT_TRANSACTION_TAG = "ReaderFragment";

  /**
   * This flag is only written to the instance bundle, so an invalidation recorded in
   * onActivityResult survives recreation and is acted on in the next onResume.
   */
  private static final String KEY_PAGER_INVALIDATED = "KEY_PAGER_INVALIDATED";

  /**
   * Re-read from mPager.getAdapter() on every setUpViewPager call; the page-change listener uses
   * it to pass chapter changes on.
   */
  private ReaderPagerAdapter mPagerAdapter;
  private ViewPager mPager;
  private RelativeLayout mFragmentLayout;

  /**
   * Compared with Bible.getId() to find the selected entry in mBibles; every branch of onCreate
   * overwrites this initial value.
   */
  private long mBibleId = 1; // default Bible
  /**
   * Book and chapter indexes are zero-based; the pager adapter receives the book number as
   * mBookIndex + 1.
   */
  private int mBookIndex = 0;
  private int mChapterIndex = 0;
  /**
   * -1 means no verse is selected; it is reset to -1 whenever the book or the chapter changes.
   */
  private int mVerseIndex = -1;

  /**
   * Set by onActivityResult when bookmarks or highlights were deleted; onResume then lets
   * MainActivity rebuild the reader instead of reusing the pager.
   */
  private boolean mPagerInvalidated = false;

  /**
   * Stays null until QueryBiblesTask delivers results or the saved state restores the list; each
   * Bible keeps its loaded books through setBooks.
   */
  private Vector<Bible> mBibles;

  // Dialog currently shown for the book/chapter menus:
  private AlertDialog mAlertDialog;

  // mBookMenuIndex is the index of the book checked in the book menu (it is
  // initialized with mBookIndex)
  private int mBookMenuIndex = 0;

  /**
   * Replaced in onCreate by an instance-specific tag from BibleLog.
   */
  private String mTag = "ReaderFragment";

  @Override
  public void onSaveInstanceState(Bundle outState) {
    BibleLog.d(mTag, "onSaveInstanceState()");
    BibleLog.w(mTag, "bible ID: " + mBibleId);
    outState.putLong(KEY_BIBLE_ID, mBibleId);
    outState.putInt(KEY_BOOK_INDEX, mBookIndex);
    outState.putInt(KEY_CHAPTER_INDEX, mChapterIndex);
    outState.putInt(KEY_VERSE_INDEX, mVerseIndex);
    // The book dialog's checked index is saved separately because it is only restored from this
    // bundle; the other sources start it at mBookIndex.
    outState.putInt("BOOK_MENU_INDEX", mBookMenuIndex);
    // Each Bible is stored under its own key with a count beside it: two Bibles give BIBLES_COUNT
    // = 2, BIBLE0 and BIBLE1, read back in the same order. Leaving the count out when mBibles is
    // null is how onCreate tells "not loaded yet" apart.
    if (mBibles != null) {
      outState.putInt("BIBLES_COUNT", mBibles.size());
      for (int i = 0; i < mBibles.size(); i++) {
        outState.putParcelable("BIBLE" + i, mBibles.get(i));
      }
    }
    outState.putBoolean(KEY_PAGER_INVALIDATED, mPagerInvalidated);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The tag is set first so that every later log line of this instance carries it.
    mTag = BibleLog.getInstanceSpecificLogTag(FRAGMENT_TRANSACTION_TAG);
    BibleLog.d(mTag, "onCreate()");
    // The app class loader is needed to unparcel the Bible objects read from this bundle, so it is
    // set before super.onCreate and before getParcelable.
    if (savedInstanceState != null)
      savedInstanceState.setClassLoader(getClass().getClassLoader());
    super.onCreate(savedInstanceState);
    // Without this call onCreateOptionsMenu would not be called and the reader menu with its
    // book-dialog item would not appear.
    setHasOptionsMenu(true);

    // The saved state takes priority over the arguments, and the arguments over Settings, so a
    // recreated fragment keeps where the user was rather than where it was opened.
    if (savedInstanceState != null) {

      // Restore fields and lists from savedInstanceState:
      BibleLog.d(mTag, "restoring from savedInstanceState");
      mBibleId = savedInstanceState.getLong(KEY_BIBLE_ID);
      BibleLog.w(mTag, "restored bible ID: " + mBibleId);
      mBookIndex = savedInstanceState.getInt(KEY_BOOK_INDEX);
      mChapterIndex = savedInstanceState.getInt(KEY_CHAPTER_INDEX);
      // With this check, a bundle without the verse key keeps the initial -1 instead of the 0 that
      // getInt returns for a missing key.
      if (savedInstanceState.containsKey(KEY_VERSE_INDEX))
        mVerseIndex = savedInstanceState.getInt(KEY_VERSE_INDEX);
      mBookMenuIndex = savedInstanceState.getInt("BOOK_MENU_INDEX");
      // Without the count, mBibles stays null, so onResume falls through to querying or waiting
      // for the Bibles again.
      if (savedInstanceState.containsKey("BIBLES_COUNT")) {
        mBibles = new Vector<Bible>();
        int biblesCount = savedInstanceState.getInt("BIBLES_COUNT");
        for (int i = 0; i < biblesCount; i++)
          mBibles.add(savedInstanceState.getParcelable("BIBLE" + i));
      }
      BibleLog.w(mTag, "onCreate() - mBibles == null : " +
          String.valueOf(mBibles == null));
      mPagerInvalidated = savedInstanceState.getBoolean(
          KEY_PAGER_INVALIDATED);

    } else if (getArguments() != null) { // use arguments

      BibleLog.d(mTag, "using arguments");
      Bundle extras = getArguments();
      mBibleId = extras.getLong(KEY_BIBLE_ID);
      mBookIndex = extras.getInt(KEY_BOOK_INDEX);
      mChapterIndex = extras.getInt(KEY_CHAPTER_INDEX);
      mVerseIndex = extras.getInt(KEY_VERSE_INDEX);
      // A fresh start checks the book that is being read in the book dialog.
      mBookMenuIndex = mBookIndex;

    } else { // restore from SharedPreferences:

      BibleLog.d(mTag, "restoring from SharedPreferences");
      // These are the values that onPause last saved.
      mBibleId = Settings.getBibleId(getActivity());
      mBookIndex = Settings.getBookIndex(getActivity());
      mChapterIndex = Settings.getChapterIndex(getActivity());
      mVerseIndex = Settings.getVerseIndex(getActivity());
      mBookMenuIndex = mBookIndex;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
    ViewGroup container, Bundle savedInstanceState) {

    BibleLog.d(mTag, "onCreateView()");
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    mFragmentLayout = (RelativeLayout) inflater.inflate(
        R.layout.reader_fragment, container, false);

    // Set up PagerTabStrip:
    mPager = mFragmentLayout.findViewById(
        R.id.activity_reader_viewpager);
    PagerTabStrip tabStrip = mFragmentLayout.findViewById(
        R.id.activity_reader_tab_strip);
    // colorPrimary is a theme attribute, so it is resolved to a color resource id first and then
    // to a color.
    int colorPrimaryResId = ResourceUtils.getThemedResourceId(
        R.attr.colorPrimary, getActivity());
    tabStrip.setTabIndicatorColor(getResources().getColor(colorPrimaryResId));
    // A full-width underline under the tab strip is drawn only below Lollipop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      tabStrip.setDrawFullUnderline(false);
    else
      tabStrip.setDrawFullUnderline(true);
    return mFragmentLayout;
  }

  @Override
  public void onResume() {

    BibleLog.d(mTag, "onResume()");

    // Select the reader item in the navigation drawer:
    MainActivity activity = (MainActivity) getActivity();
    // Keeps the navigation drawer selection on the reader entry whenever this fragment comes to
    // the front.
    activity.onNavigationDrawerItemSelected(MainActivity.POSITION_READER);

    // Set keep screen on:
    boolean keepScreenOn = Settings.isKeepScreenOnEnabled(getActivity());
    // Applied to the pager view, so the flag only holds while the pager is shown; onPause clears
    // it.
    mPager.setKeepScreenOn(keepScreenOn);

    // The branches are checked in order: invalidated pager, loaded Bibles, a running Bibles query,
    // a running books query for the current Bible, and otherwise a new Bibles query. Listeners are
    // re-attached here because onPause detaches them.
    if (mPagerInvalidated) {

      // PagerAdapter and ViewPager have to be updated

      MainActivity mainActivity = (MainActivity) getActivity();
      mainActivity.onReaderInvalidated();

    } else if (mBibles != null && mBibles.size() > 0) {

      BibleLog.d(mTag, "onCreateView() - mBibles != null -> setting up " +
          "ActionBar navigation...");

      // Bibles are already loaded, populate the toolbar:
      setUpToolbarNavigation();

    } else if (QueryBiblesTask.isRunning()) {

      QueryBiblesTask task = QueryBiblesTask.getInstance(getActivity());
      task.setListener(this);
      BibleLog.d(mTag, "onCreateView() - QueryBiblesTask running -> " +
          "displaying ProgressBar...");
      displayProgressBar();

    } else if (QueryBooksTask.isInstanceRunning(mBibleId)) {

      // The books task is looked up per Bible id, so only the query for the currently selected
      // Bible is picked up.
      QueryBooksTask task = QueryBooksTask.getInstance(getActivity(), mBibleId);
      task.setListener(this);
      BibleLog.d(mTag, "onCreateView() - QueryBooksTask running -> " +
          "displaying ProgressBar...");
      displayProgressBar();

    } else {
      BibleLog.d(mTag, "onCreateView() - starting QueryBiblesTask...");
      // Nothing is loaded and no query runs, so loading starts with this fragment as the listener.
      QueryBiblesTask task = QueryBiblesTask.getInstance(getActivity());
      task.setListener(this);
      if (!QueryBiblesTask.isRunning())
        task.execute();
    }
    super.onResume();
  }


  @Override
  public void onPause() {
    super.onPause();
    BibleLog.d(mTag, "onPause()");

    // Remove screen on flag:
    mPager.setKeepScreenOn(false);

    // Save Settings:
    Settings.saveBibleId(mBibleId, getActivity());
    // Persisting the position here is what the Settings branch of onCreate reads on the next fresh
    // start.
    Settings.saveBookIndex(mBookIndex, getActivity());
    Settings.saveChapterIndex(mChapterIndex, getActivity());
    Settings.saveVerseIndex(mVerseIndex, getActivity());

    // Remove listener from AsyncTasks:
    QueryBiblesTask queryBiblesTask = QueryBiblesTask.getExistingInstance();
    if (queryBiblesTask != null)
      queryBiblesTask.setListener(null);
    QueryBooksTask queryBooksTask =
        QueryBooksTask.getExistingInstance(mBibleId);
    if (queryBooksTask != null)
      queryBooksTask.setListener(null);
  }

  @Override
  public void onDestroy() {
    // A book or chapter dialog still open would leak its window with the activity.
    if (mAlertDialog != null)
      mAlertDialog.dismiss();
    super.onDestroy();
  }

  @Override
  public void onQueryBiblesTaskStarted() {
    BibleLog.d(mTag, "onQueryBiblesTaskStarted()");
    displayProgressBar();
  }

  @Override
  public void onQueryBiblesTaskFinished(Vector<Bible> results) {
    BibleLog.d(mTag, "onQueryBiblesTaskFinished()");
    // A null or empty result shows the error text and leaves the spinner without items.
    mBibles = results;
    if (mBibles == null || mBibles.size() == 0) {
      BibleLog.w(mTag, "onQueryBiblesTaskFinished() - " +
          "mBibles == null: " + String.valueOf(mBibles == null));
      displayErrorMessage(R.string.reader_fragment_error_loading_bibles);
      return;
    }
    setUpToolbarNavigation();
  }

  @Override
  public void onQueryBooksTaskStarted() {
    BibleLog.d(mTag, "onQueryBooksTaskStarted()");
    displayProgressBar();
  }

  @Override
  public void onQueryBooksTaskFinished(Vector<Book> results) {
    BibleLog.d(mTag, "onQueryBooksTaskFinished()");
    if (results == null || results.size() == 0) {
      displayErrorMessage(R.string.reader_fragment_error_loading_books);
      return;
    }
    // The books are stored on the Bible whose id is current when the task finishes, so choosing
    // that Bible again later finds them and skips the query.
    Bible bible = getSelectedBible();
    if (bible == null) {
      displayErrorMessage(R.string.reader_fragment_error_loading_books);
      return;
    }
    bible.setBooks(results);
    BibleLog.d(mTag, "onQueryBooksTaskFinished() - calling setUpViewPager()");
    // With override false, the pager is not rebuilt if it already shows this Bible, book and
    // verse.
    setUpViewPager(false);
  }

  /**
   * Displays all Bibles in the action bar:
   */
  private void setUpToolbarNavigation() {

    BibleLog.d(mTag, "setUpActionBarNavigation()");

    AppCompatActivity appCompatActivity =
        ((AppCompatActivity) getActivity());
    if (appCompatActivity == null) {
      BibleLog.e(mTag, "getActivity() == null");
      return;
    }

    // Set up action bar:
    ActionBar actionBar = appCompatActivity.getSupportActionBar();
    // The toolbar spinner belongs to the activity layout, so without an action bar the reader has
    // no Bible navigation.
    if (actionBar == null)
      throw new IllegalStateException("getSupportActionBar() returned null");

    // Set up toolbar:
    actionBar.setDisplayShowTitleEnabled(false);

    Spinner spinner = appCompatActivity.findViewById(
        R.id.main_activity_toolbar_spinner);
    // The spinner items follow mBibles order, so a spinner position is also an index into mBibles,
    // which onItemSelected and getSelectedBibleIndex rely on.
    String[] items = new String[mBibles.size()];
    for (int i = 0; i < mBibles.size(); i++)
      items[i] = mBibles.get(i).getName();

    ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<
        CharSequence>(actionBar.getThemedContext(),
            android.R.layout.simple_spinner_dropdown_item, items);
    spinnerAdapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(spinnerAdapter);
    spinner.setVisibility(View.VISIBLE);
    // The pager is built from this listener: choosing a Bible loads its books when needed and
    // otherwise calls setUpViewPager.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {

        BibleLog.d(mTag, "onNavigationItemSelected() - itemPosition " +
            String.valueOf(position));

        if (mBibles == null)
          return;

        Bible selectedBible = mBibles.get(position);
        // A changed Bible id is saved immediately instead of waiting for onPause.
        if (mBibleId != selectedBible.getId()) {
          mBibleId = selectedBible.getId();
          Settings.saveBibleId(mBibleId, getActivity());
        }
        // Books not yet loaded: the pager is built later, in onQueryBooksTaskFinished.
        if (selectedBible.getBooks() == null ||
            selectedBible.getBooks().size() == 0) {
          BibleLog.d(mTag, "onNavigationItemSelected() - starting" +
              " QueryBooksTask");
          QueryBooksTask task =
              QueryBooksTask.getInstance(getActivity(), mBibleId);
          task.setListener(ReaderFragment.this);
          // Skips execute when the same Bible's query is already in progress.
          if (!task.isRunning())
            task.execute();
          return;
        }

        BibleLog.d(mTag, "onNavigationItemSelected() - calling " +
            "setUpViewPager()");
        setUpViewPager(false);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do here
      }

    });
    // getSelectedBibleIndex falls back to 0, so a stored id that matches no loaded Bible selects
    // the first one, whose id then replaces mBibleId in onItemSelected.
    spinner.setSelection(getSelectedBibleIndex());
  }

  /**
   * Shows the book menu via dialog.
   */
  public void showBuchMenu() {

    // Any earlier dialog is dismissed so that mAlertDialog tracks only the one shown now; without
    // loaded books the method returns silently.
    if (mAlertDialog != null)
      mAlertDialog.dismiss();
    Bible selectedBible = getSelectedBible();
    if (selectedBible == null || selectedBible.getBooks() == null
        || selectedBible.getBooks().size() ==0 ||
        getActivity() == null)
      return;

    final Vector<Book> books = selectedBible.getBooks();
    CharSequence[] items = new CharSequence[books.size()];
    for (int i = 0; i < books.size(); i++)
      items[i] = String.valueOf(books.get(i).getName());
    int style = ResourceUtils.getThemedResourceId(
        R.attr.bibleAlertDialogStyle, getActivity());
    AlertDialog.Builder alert = new AlertDialog.Builder(
        getActivity(), style);
    alert.setTitle(R.string.reader_book_dialog_title);
    alert.setIcon(R.drawable.ic_launcher_bible_small);
    // The list opens with the last chosen book checked.
    alert.setSingleChoiceItems(items, mBookMenuIndex,
      new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int item) {
        // Choosing another book resets the chapter to 0 and the verse to -1 and rebuilds the
        // pager. Choosing the same book keeps the position and only moves on to the chapter
        // dialog.
        mBookMenuIndex = item;
        if (mBookIndex != mBookMenuIndex) { // user changed selection
          mBookIndex = mBookMenuIndex;
          mChapterIndex = 0;
          mVerseIndex = -1;
          BibleLog.d(mTag, "User selected chapter from dialog - " +
              "calling setUpViewPager()");
          setUpViewPager(false);
        }
        if (mAlertDialog != null)
          mAlertDialog.dismiss();
        // After the branch above, mBookIndex equals the chosen item; the book's size is its
        // chapter count, the same value the pager adapter gets as its page count.
        showKapitelMenu(books.get(mBookIndex).size()); // chapter menu
      }
    });

    // Cancel button without action:
    alert.setNegativeButton(R.string.dialog_cancel, null);

    // Create and show dialog:
    mAlertDialog = alert.show();
  }

  /**
   * Shows the chapter menu via dialog.
   */
  public void showKapitelMenu(int chapterSize) {

    if (mAlertDialog != null)
      mAlertDialog.dismiss();

    // The labels are one-based while the item index is the zero-based chapter index: a book of 28
    // chapters lists "1" to "28", and choosing "3" gives item 2.
    CharSequence[] items = new CharSequence[chapterSize];

    // Fill menu items with numbers:
    for (int i = 0; i < chapterSize; i++)
      items[i] = String.valueOf(i + 1);

    // Build dialog:
    int style = ResourceUtils.getThemedResourceId(
        R.attr.bibleAlertDialogStyle, getActivity());
    AlertDialog.Builder alert = new AlertDialog.Builder(
        getActivity(), style);
    alert.setTitle(R.string.reader_chapter_dialog_title);
    alert.setIcon(R.drawable.ic_launcher_bible_small);

    // Add items and OnClickListener:
    alert.setSingleChoiceItems(items, mChapterIndex,
        new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int item) {

        // mChapterIndex is set before scrolling, so when the pager settles on that page the
        // page-change listener sees no change to record.
        if (mChapterIndex != item) { // user changed chapter

          mChapterIndex = item;
          scrollToChapter();
        }
        if (mAlertDialog != null)
          mAlertDialog.dismiss(); // dismiss dialog
      }
    });

    // Cancel button without action:
    alert.setNegativeButton(R.string.dialog_cancel,
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Do nothing
      }
    });

    // Create and show dialog:
    mAlertDialog = alert.show();

  }

  /**
   * Populates the ViewPager with adapter and fragments. Current verse must be
   * set in mVerseIndex. This method does nothing if 'override' is false and
   * the PagerAdapter has already been set up with the set parameters: bible,
   * book and verse.
   * @param override if true then the pager adapter is always set up even when
   * it has already been set up
   */
  private void setUpViewPager(boolean override) {
    BibleLog.d(mTag, "setUpViewPager() - mVerseIndex = " +
        String.valueOf(mVerseIndex));
    // The pager is made visible before the checks, so an early return still leaves the pager
    // rather than the progress bar or the error text showing.
    displayViewPager();
    Bible selectedBible = getSelectedBible();
    if (selectedBible == null || selectedBible.getBooks() == null
        || selectedBible.getBooks().size() ==0 ||
        getActivity() == null) {
      return;
    }
    Book book = selectedBible.getBook(mBookIndex);

    // Disallow setting the same adapter twice:
    mPagerAdapter = (ReaderPagerAdapter) mPager.getAdapter();

    // The same book with the same selected verse keeps the existing adapter unless override is set
    // or the Bible differs. In that case the first visible verse is taken from the current page,
    // so switching Bible while verse 12 is at the top keeps index 11.
    if (mPagerAdapter != null &&
        mPagerAdapter.getBookNumber() == mBookIndex + 1 &&
        mPagerAdapter.getSelectedVerseIndexOnCurrentItem() == mVerseIndex) {
      if (!override && mPagerAdapter.getBibleId() == mBibleId) {
        BibleLog.w(mTag, "PagerAdapter has already been set up " +
            "-> leaving method...");
        return;
      } else {
        // Remember the first visible verse so that the new adapter can
        // select it:
        ReaderPageFragment currentPageFragment =
            (ReaderPageFragment) mPagerAdapter.getRegisteredFragment(
                mPager.getCurrentItem());
        mVerseIndex = currentPageFragment.getFirstVisibleVerseIndex();
        BibleLog.e(mTag, "first visible verse: " +
            String.valueOf(mVerseIndex + 1));
      }
    }

    FragmentManager fm = getChildFragmentManager();
    String bibleShortName = selectedBible.getShortName();
    // One page per chapter: book number mBookIndex + 1 and book.size() pages.
    mPagerAdapter = new ReaderPagerAdapter(fm, mBibleId, bibleShortName,
        book.getName(), mBookIndex + 1, book.size());
    mPager.setAdapter(mPagerAdapter); // set new adapter
    // The jump is not animated, so opening or rebuilding lands straight on the stored chapter.
    mPager.setCurrentItem(mChapterIndex, false);

    // The verse to select is passed after the current item is set, for the chapter in
    // mChapterIndex.
    mPagerAdapter.setSelectedVerse(mChapterIndex, mVerseIndex);

    // Update page change listener:
    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) { }

      @Override
      public void onPageScrolled(
          int position, float positionOffset, int positionOffsetPixels) {
        // The chapter is tracked once a page rests, rather than in onPageSelected, so a drag that
        // snaps back changes nothing. A change resets the verse to -1, updates the adapter and
        // ends any action mode in MainActivity.
        if (position != mChapterIndex && positionOffsetPixels == 0) {
          mChapterIndex = position;
          mVerseIndex = -1; // reset mVerseIndex because we are now in a
          // new chapter
          if (mPagerAdapter != null)
            mPagerAdapter.setChapterIndex(mChapterIndex);
          if (getActivity() != null && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).finishActionMode();
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) { }
    });
  }

  /**
   * Scrolls to the chapter which is set in mChapterIndex.
   */
  private void scrollToChapter() {
    // Animated, unlike the jump made in setUpViewPager.
    mPager.setCurrentItem(mChapterIndex, true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_reader, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the open item is handled here; it starts the book dialog, which leads on to the chapter
    // dialog.
    switch (item.getItemId()) {
      case R.id.reader_menu_item_open:
        showBuchMenu();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Linear search by id that returns 0 when nothing matches; it relies on mBibles being loaded,
   * which holds when setUpToolbarNavigation calls it.
   */
  private int getSelectedBibleIndex() {
    for (int i = 0; i < mBibles.size(); i++) {
      if (mBibles.get(i).getId() == mBibleId) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Returns null when the Bibles are not loaded or none has the current id; each caller checks for
   * null before using the books.
   */
  private Bible getSelectedBible() {
    if (mBibles != null) {
      for (int i = 0; i < mBibles.size(); i++) {
        if (mBibles.get(i).getId() == mBibleId) {
          return mBibles.get(i);
        }
      }
    }
    return null;
  }

  /**
   * These three helpers show exactly one of the pager, the progress bar and the error text.
   */
  private void displayViewPager() {
    mPager.setVisibility(View.VISIBLE);
    mFragmentLayout.findViewById(R.id.activity_reader_error_message_tv)
        .setVisibility(View.GONE);
    mFragmentLayout.findViewById(R.id.activity_reader_progressbar)
        .setVisibility(View.GONE);
  }

  private void displayProgressBar() {
    mPager.setVisibility(View.GONE);
    mFragmentLayout.findViewById(R.id.activity_reader_error_message_tv)
        .setVisibility(View.GONE);
    mFragmentLayout.findViewById(R.id.activity_reader_progressbar)
        .setVisibility(View.VISIBLE);
  }

  private void displayErrorMessage(int stringId) {
    mPager.setVisibility(View.GONE);
    mFragmentLayout.findViewById(R.id.activity_reader_progressbar)
        .setVisibility(View.GONE);
    TextView tv = mFragmentLayout.findViewById(
        R.id.activity_reader_error_message_tv);
    tv.setVisibility(View.VISIBLE);
    tv.setText(stringId);
  }

  /**
   * Marks the pager as invalidated for result codes 2000 and 2001:
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    BibleLog.d(mTag, "onActivityResult()");

    // Only the result code is looked at; the rebuild itself happens in the next onResume.
    switch (resultCode) {
    case BookmarksFragment.RESULT_ITEMS_DELETED:
    case HighlightedVersesFragment.RESULT_ITEMS_DELETED:
      mPagerInvalidated = true;
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
