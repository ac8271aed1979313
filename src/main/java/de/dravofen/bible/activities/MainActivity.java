/*
 * Hosts four screens (reader, highlighted verses, bookmarks, search) in one content frame and
 * switches between them from a navigation drawer, search intents or passage intents. Every switch
 * goes through selectItem, which replaces the fragment, resets the toolbar, sets the title and
 * ends any action mode. mSelectedPosition and the checked drawer item change only in
 * onNavigationDrawerItemSelected and on restore. While AppUpdateTask runs, only the update
 * fragment is shown and drawer setup waits for onAppUpdateTaskFinished. Results from settings
 * either restart the activity or mark the reader to be rebuilt from stored preferences.
 */
package de.dravofen.bible.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import de.dravofen.bible.R;
import de.dravofen.bible.fragments.AppUpdateFragment;
import de.dravofen.bible.fragments.BookmarksFragment;
import de.dravofen.bible.fragments.HighlightedVersesFragment;
import de.dravofen.bible.fragments.ReaderFragment;
import de.dravofen.bible.fragments.SearchFragment;
import de.dravofen.bible.fragments.SettingsFragment;
import de.dravofen.bible.tasks.AppUpdateTask;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

public class MainActivity extends AppCompatActivity {

    public final static String TAG = "MainActivity";
    private static final String KEY_SELECTED_POSITION =
            "KEY_SELECTED_POSITION";
    /**
     * Screen indices held in mSelectedPosition and mapped by getFragmentTitle; any value outside 0
     * to 3 makes getFragmentTitle throw.
     */
    public static final int POSITION_READER = 0;
    public static final int POSITION_HIGHLIGHTED_VERSES = 1;
    public static final int POSITION_BOOKMARKS = 2;
    public static final int POSITION_SEARCH = 3;
    private static final String KEY_READER_INVALIDATED =
            "KEY_READER_INVALIDATED";
    // the current selected navigation drawer position
    private int mSelectedPosition = 0;
    /**
     * At most one action mode is tracked; starting another finishes this one first.
     */
    private ActionMode mActionMode;
    /**
     * Set when settings return RESULT_FONT_SIZE_CHANGED. It is cleared in onPostResume, or in
     * onCreate after a recreation.
     */
    private boolean mReaderInvalidated = false;
    /**
     * Mirrors the title last passed to setTitle, starting from the activity label read in
     * onCreate.
     */
    private CharSequence mTitle;
    /**
     * Null when the layout has no drawer, which isUsingTwoPanes reads as the two-pane layout. It
     * also stays null until setUpNavigationDrawer runs, which waits for the update task.
     */
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    @Override
    protected void onSaveInstanceState(Bundle outState) {


        // The pending-reload flag is saved too, so a recreation between onActivityResult and
        // onPostResume still rebuilds the reader in onCreate.
        outState.putInt(KEY_SELECTED_POSITION, mSelectedPosition);
        outState.putBoolean(KEY_READER_INVALIDATED, mReaderInvalidated);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        BibleLog.v(TAG, "MainActivity - onCreate()");

        // set theme
        setTheme(Settings.getThemeId(this));

        if (savedInstanceState != null) {
            // fix ClassLoader error when consuming savedInstanceState
            savedInstanceState.setClassLoader(this.getClass().getClassLoader());
        }

        // From here on the fragment manager has restored any fragments from the saved state.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity_layout);

        Toolbar toolbar = findViewById(R.id.main_activity_toolbar);
        setSupportActionBar(toolbar);

        mTitle = getTitle();

        // While the update task runs, only the update fragment is shown, and drawer setup waits for
        // onAppUpdateTaskFinished. On recreation the fragment manager restores that fragment,
        // so it is added only on a fresh start.
        if (AppUpdateTask.isRunning()) {

            if (savedInstanceState == null) {
                addAppUpdateFragment();
            }

        } else {

            boolean intentHandled = false;

            // On recreation the fragment manager restores the screen the intent opened, so
            // handling getIntent again would replace that screen a second time.
            if (savedInstanceState == null) {
                // handle Intent of starting Activity
                intentHandled = handleIntent(getIntent());
            }

            // Runs before any screen is selected and before the first-use check, so both see
            // mDrawerLayout. On recreation it reattaches the listeners to the new views.
            setUpNavigationDrawer();

            // A search or passage intent has already chosen the screen.
            if (!intentHandled) {

                if (savedInstanceState == null) {
                    // restore last selected Bible
                    BibleLog.v(TAG, "restoring from SharedPreferences");
                    // Fresh start with no usable intent: the reader opens at the stored Bible,
                    // book, chapter and verse without a back-stack entry, so Back leaves the app.
                    selectReaderUsingSharedPreferences();

                } else {
                    // restore ReaderFragment and state
                    mReaderInvalidated =
                            savedInstanceState.getBoolean(KEY_READER_INVALIDATED);
                    // The flag was set in onActivityResult, but the activity was recreated before
                    // onPostResume could act on it, so the reader is rebuilt here.
                    if (mReaderInvalidated) {
                        selectReaderUsingSharedPreferences();
                        mReaderInvalidated = false;
                    }
                    // Only the position and title need restoring; the fragment itself comes back
                    // through the fragment manager.
                    mSelectedPosition =
                            savedInstanceState.getInt(KEY_SELECTED_POSITION);
                    setTitle(getFragmentTitle(mSelectedPosition));
                }

                openNavigationDrawerOnFirstUse();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        BibleLog.v(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        // Later getIntent calls return this intent. The result of handleIntent is ignored, so any
        // other intent leaves the current screen as it is.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Returns true for a search or passage intent. An existing SearchFragment is reused with the
     * new query instead of stacking a second one.
     */
    private boolean handleIntent(Intent intent) {
        boolean handled = true;
        BibleLog.v(TAG, "handleIntent()");

        // The constant is on the left, so a null action simply fails the check.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            SearchFragment searchFragment = findSearchFragment();

            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                // The new fragment receives the whole intent extras, including the
                // SearchManager.QUERY value.
                searchFragment.setArguments(intent.getExtras());
                selectItem(POSITION_SEARCH, searchFragment, "SearchFragment", true);

            } else {
                String query = intent.getStringExtra(SearchManager.QUERY);
                searchFragment.setQuery(query);
                searchFragment.executeSearch();
            }

        } else {
            // For example, with SearchFragment showing, a passage intent pushes the reader and
            // Back returns to the search. On a cold start the frame is empty, so nothing is
            // pushed.
            if (intentContainsPassageDetails(intent)) {
                // open verse; on a fresh start there is no screen to go back to
                selectReader(intent.getExtras(), getSupportFragmentManager()
                        .findFragmentById(R.id.main_activity_content_frame_layout) != null);
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Returns <code>true</code> if the passed in {@link Intent} object
     * contains {@link android.os.Bundle} key-values indicating that the
     * Bible ID, book index, chapter index and verse index key-values exist.
     *
     * @param intent the {@link Intent} object
     * @return <code>true</code> if the passed in {@link Intent} object
     * contains {@link android.os.Bundle} key-values indicating that the
     * Bible ID, book index, chapter index and verse index key-values exist,
     * otherwise <code>false</code>
     */
    private static boolean intentContainsPassageDetails(Intent intent) {
        // Only the presence of the four keys is checked, not their types or ranges. A null intent
        // or empty extras yields false.
        return intent !=null
                && intent.getExtras() != null
                && !intent.getExtras().isEmpty()
                && intent.getExtras().containsKey("KEY_BIBLE_ID")
                && intent.getExtras().containsKey("KEY_BOOK_INDEX")
                && intent.getExtras().containsKey("KEY_CHAPTER_INDEX")
                && intent.getExtras().containsKey("KEY_VERSE_INDEX");
    }

    /**
     * Either view may be absent from the layout, and each part is wired only when its view exists.
     * Screen items switch content only when they are not the current position. Settings opens for
     * a result so that onActivityResult can react to theme and font changes.
     */
    private void setUpNavigationDrawer() {

        mDrawerLayout = findViewById(R.id.main_activity_drawer_layout);
        mNavigationView = findViewById(R.id.main_activity_navigationview);

        if (mNavigationView != null) {
            mNavigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {

                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {

                            // If current fragment was already selected,
                            // don't select it again

                            switch (menuItem.getItemId()) {

                                case (R.id.nav_drawer_menu_item_reader): {
                                    Fragment readerFragment = new ReaderFragment();
                                    String readerTag = "ReaderFragment";
                                    if (mSelectedPosition != POSITION_READER) {
                                        selectItem(POSITION_READER, readerFragment, readerTag, true);
                                    }
                                    // The item is checked even when no switch happens, so the
                                    // drawer marks the tapped screen.
                                    menuItem.setChecked(true);
                                    break;
                                }
                                case (R.id.nav_drawer_menu_item_highlighted_verses): {
                                    Fragment highlightedVersesFragment = new HighlightedVersesFragment();
                                    String highlightedVersesTag = "HighlightedVersesFragment";
                                    if (mSelectedPosition != POSITION_HIGHLIGHTED_VERSES) {
                                        selectItem(POSITION_HIGHLIGHTED_VERSES, highlightedVersesFragment, highlightedVersesTag, true);
                                    }
                                    menuItem.setChecked(true);
                                    break;
                                }
                                case (R.id.nav_drawer_menu_item_labels): {
                                    Fragment bookmarksFragment = new BookmarksFragment();
                                    String bookmarksTag = "BookmarksFragment";
                                    if (mSelectedPosition != POSITION_BOOKMARKS) {
                                        selectItem(POSITION_BOOKMARKS, bookmarksFragment, bookmarksTag, true);
                                    }
                                    menuItem.setChecked(true);
                                    break;
                                }
                                case (R.id.nav_drawer_menu_item_search): {
                                    Fragment searchFragment = new SearchFragment();
                                    String searchTag = "SearchFragment";
                                    if (mSelectedPosition != POSITION_SEARCH) {
                                        selectItem(POSITION_SEARCH, searchFragment, searchTag, true);
                                    }
                                    menuItem.setChecked(true);
                                    break;
                                }
                                case (R.id.nav_drawer_menu_item_settings): {
                                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                    // The request code is unused, since onActivityResult switches
                                    // on the result code only.
                                    startActivityForResult(settingsIntent, 0);
                                    break;
                                }
                                case (R.id.nav_drawer_menu_item_about): {
                                    Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
                                    startActivity(aboutIntent);
                                    break;
                                }
                                default: {
                                    // Any drawer item without a case here throws, so each new menu
                                    // entry needs a case.
                                    throw new IllegalArgumentException("Invalid MenuItem ID: " + menuItem.getItemId());
                                }
                            }

                            // close the drawer
                            if (mDrawerLayout != null) {
                                // Screen switches have already closed the drawer in selectItem;
                                // this closes it for the settings and about items too.
                                mDrawerLayout.closeDrawers();
                            }
                            return true;
                        }
                    });
        }

        if (mDrawerLayout != null) {

            mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Opening the drawer ends any active action mode.
                    finishActionMode();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            });

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Home-as-up is enabled only when a drawer exists, and onOptionsItemSelected turns
                // that press into opening the drawer.
                ab.setHomeAsUpIndicator(R.drawable.ic_menu_white);
                ab.setDisplayHomeAsUpEnabled(true);
            }

            // The shadow drawable is resolved from the current theme's attribute, so it follows
            // the theme chosen in settings.
            mDrawerLayout.setDrawerShadow(ResourceUtils.getThemedResourceId(
                    R.attr.navigationDrawerShadow, this), GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is enabled only in setUpNavigationDrawer's drawer branch, which
                // also sets mDrawerLayout.
                mDrawerLayout.openDrawer(GravityCompat.START);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Does nothing when the layout has no content frame. With addToBackStack false, a pop is
     * queued before the replace, and it runs first. For example, after reader then bookmarks (one
     * entry), a font-size reload pops bookmarks and replaces the restored reader without
     * recording, leaving an empty stack, so Back exits.
     */
    private void selectItem(int position, Fragment fragment, String tag, boolean addToBackStack) {

        BibleLog.v(TAG, "selectItem() called for  position " + String.valueOf(position));


        // update the main content by replacing fragments

        if (findViewById(R.id.main_activity_content_frame_layout) != null) {

            // The spinner is hidden before the new screen arrives, and that screen may set up its
            // own.
            resetToolbar();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.replace(
                    R.id.main_activity_content_frame_layout,
                    fragment, tag);

            if (addToBackStack) {
                ft.addToBackStack(null);
            } else {
                fragmentManager.popBackStack();
            }

            ft.commit();

            // update title
            setTitle(getFragmentTitle(position));

            // close the drawer
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }

            // finish ActionMode
            finishActionMode();
        }
    }

    private void selectReader(Bundle args, boolean addToBackStack) {
        ReaderFragment readerFragment = new ReaderFragment();
        readerFragment.setArguments(args);
        selectItem(POSITION_READER, readerFragment, "ReaderFragment", addToBackStack);
    }

    /**
     * Writes the stored location under the same keys that intentContainsPassageDetails checks. It
     * always replaces without a back-stack entry.
     */
    private void selectReaderUsingSharedPreferences() {
        Bundle args = new Bundle();
        args.putLong("KEY_BIBLE_ID", Settings.getBibleId(this));
        args.putInt("KEY_BOOK_INDEX", Settings.getBookIndex(this));
        args.putInt("KEY_CHAPTER_INDEX", Settings.getChapterIndex(this));
        args.putInt("KEY_VERSE_INDEX", Settings.getVerseIndex(this));
        selectReader(args, false);
    }

    private String getFragmentTitle(int position) {
        String title;

        switch (position) {

            case POSITION_READER:
                // The reader screen uses the app name as its title rather than a screen label.
                title = getString(R.string.app_name);
                break;

            case POSITION_HIGHLIGHTED_VERSES:
                title = getString(R.string.highlighted_verses_actionbar_title);
                break;

            case POSITION_BOOKMARKS:
                title = getString(R.string.bookmarks_actionbar_title);
                break;

            case POSITION_SEARCH:
                title = getString(R.string.search_actionbar_title);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid positon supplied to getTitle(): " +
                                String.valueOf(position));
        }

        return title;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both the window title and the toolbar's title are set, since the toolbar serves as the
        // support action bar.
        mTitle = title;
        super.setTitle(mTitle);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(mTitle);
        }
    }

    private void addAppUpdateFragment() {

        if(findViewById(R.id.main_activity_content_frame_layout) != null) {

            AppUpdateFragment appUpdateFragment
                    = new AppUpdateFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Added rather than replaced, since the frame is empty on a fresh start. Without a
            // back-stack entry it stays until selectReaderUsingSharedPreferences replaces it in
            // onAppUpdateTaskFinished.
            ft.add(
                    R.id.main_activity_content_frame_layout,
                    appUpdateFragment, "CopyDatabaseFragment");

            ft.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on resultCode, not requestCode. RESULT_THEME_CHANGED restarts so that
        // onCreate reapplies the stored theme. RESULT_FONT_SIZE_CHANGED defers the reload to
        // onPostResume, where fragment transactions can be committed without losing state.
        switch (resultCode) {

            case SettingsFragment.RESULT_THEME_CHANGED:
                // restart the activity
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;

            case SettingsFragment.RESULT_FONT_SIZE_CHANGED:
                // reload the reader on resume
                mReaderInvalidated = true;
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {

        if (mReaderInvalidated) {

            selectReaderUsingSharedPreferences();
            // Cleared right after the reload so that later resumes do not rebuild the reader
            // again.
            mReaderInvalidated = false;
        }

        super.onPostResume();
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {

        // Any earlier mode is finished before the new one starts. The returned mode is stored so
        // that drawer opening or a screen switch can end it.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        mActionMode =
                super.startSupportActionMode(callback);

        return mActionMode;
    }

    /**
     * Forgets the stored mode without finishing it, unlike finishActionMode.
     */
    public void clearActionMode() {
        mActionMode = null;
    }

    public void finishActionMode() {

        if (mActionMode != null) {
            mActionMode.finish();
        }

        mActionMode = null;
    }

    private SearchFragment findSearchFragment() {
        // Looks the fragment up by the tag used in handleIntent and the drawer. The result is null
        // when no such fragment is in the manager.
        return (SearchFragment) getSupportFragmentManager().findFragmentByTag("SearchFragment");
    }

    /**
     * Along with restore, this is the only place mSelectedPosition changes, and the drawer's
     * guards compare against it. For example, position 2 checks the labels item and shows the
     * bookmarks title. An unknown position checks nothing, and getFragmentTitle then throws.
     */
    public void onNavigationDrawerItemSelected(int position) {

        mSelectedPosition = position;

        if (mNavigationView != null) {

            switch (position) {
                case POSITION_READER:
                    mNavigationView.setCheckedItem(R.id.nav_drawer_menu_item_reader);
                    break;
                case POSITION_HIGHLIGHTED_VERSES:
                    mNavigationView.setCheckedItem(R.id.nav_drawer_menu_item_highlighted_verses);
                    break;
                case POSITION_BOOKMARKS:
                    mNavigationView.setCheckedItem(R.id.nav_drawer_menu_item_labels);
                    break;
                case POSITION_SEARCH:
                    mNavigationView.setCheckedItem(R.id.nav_drawer_menu_item_search);
                    break;
                default:
                    break;
            }
        }

        setTitle(getFragmentTitle(position));
    }

    public void onReaderInvalidated() {
        // Rebuilds the reader at once, unlike the font-size path, which waits for onPostResume.
        selectReaderUsingSharedPreferences();
    }

    public boolean isUsingTwoPanes() {
        // if two panes are used, the DrawerLayout is not available
        return mDrawerLayout == null;
    }

    private void openNavigationDrawerOnFirstUse() {
        if (mDrawerLayout != null) {
            // The acknowledgement is saved right after the first automatic opening, so later
            // starts skip it. Without a drawer nothing opens and nothing is saved.
            if (!Settings.isNavigationDrawerAcknowledged(this)) {
                mDrawerLayout.openDrawer(GravityCompat.START);
                Settings.saveNavigationDrawerAcknowledged(this);
            }
        }
    }

    public void onAppUpdateTaskFinished() {

        // Repeats the steps onCreate skipped while the task ran. The reader replaces the update
        // fragment without a back-stack entry.
        setUpNavigationDrawer();
        selectReaderUsingSharedPreferences();
        openNavigationDrawerOnFirstUse();
    }

    /**
     * The layout must contain the spinner, since the lookup is not null-checked. Detaching the
     * adapter and listener and hiding the spinner leaves a plain title for the next screen.
     */
    public void resetToolbar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        Spinner toolbarSpinner
                = findViewById(R.id.main_activity_toolbar_spinner);
        toolbarSpinner.setAdapter(null);
        toolbarSpinner.setOnItemSelectedListener(null);
        toolbarSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the first Back press. Otherwise the default pops the back stack or
        // finishes the activity.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            // The screen that comes back sets up its own spinner, as after selectItem.
            resetToolbar();
            super.onBackPressed();
        }
    }
}
