package de.dravofen.bible;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.application.BibleApplication;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.tasks.AppUpdateTask;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The first start after an update: the update screen, the copied bibles, the bookmarks carried
 * over and the way on to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final int RED = 0xFFE53935;
    private static final int BLUE = 0xFF1E88E5;
    private static final String[] DEPRECATED_SETTINGS = {"pref_key_show_case_acknowledged_0",
            "pref_key_show_case_acknowledged_1", "pref_key_app_old_shortcut_removed"};

    /** Queries left unfinished would stay cached as running and stall the next test's reader. */
    @After
    public void releaseQueryTasks() {
        RuntimeEnvironment.getApplication().onLowMemory();
    }

    /**
     * What an older version left behind, in place before BibleApplication starts the update: a
     * legacy bookmarks database, a current bookmark on a stale verse id and deprecated settings.
     */
    public static class UpgradedApplication extends BibleApplication {
        @Override
        public void onCreate() {
            String schema = ReflectionHelpers.getStaticField(BibleProvider.class,
                    "SQLITE_CREATE_BOOKMARKS");
            SQLiteDatabase legacy = open("bible_data_base", schema);
            insertBookmark(legacy, 1, 3, 77, "old text", "faith,hope", RED);
            // Genesis has no chapter 51, so this one finds no verse in the new data.
            insertBookmark(legacy, 51, 1, 31200, "lost", "gone", BLUE);
            legacy.close();
            SQLiteDatabase current = open(BibleProvider.FILE_NAME_BOOKMARKS, schema);
            current.setVersion(1);
            insertBookmark(current, 1, 1, 12345, "stale", null, BLUE);
            current.close();
            SharedPreferences.Editor settings =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();
            for (String key : DEPRECATED_SETTINGS) {
                settings.putBoolean(key, true);
            }
            settings.commit();
            super.onCreate();
        }

        private SQLiteDatabase open(String name, String schema) {
            File file = getDatabasePath(name);
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL(schema);
            return db;
        }

        /** A KJV bookmark in Genesis. */
        private static void insertBookmark(SQLiteDatabase db, int chapter, int number,
                long verseId, String text, String labels, int color) {
            db.execSQL("INSERT INTO bookmarks (bible_id, bible_short_name, book_number, book_name,"
                    + " chapter_number, number, verse_id, text, labels, highlight_color)"
                    + " VALUES (1, 'KJV', 1, 'Genesis', ?, ?, ?, ?, ?, ?)",
                    new Object[] {chapter, number, verseId, text, labels, color});
        }
    }

    @Test
    @Config(application = UpgradedApplication.class)
    public void updateScreenShowsProgressThenDoneOpensTheReaderWithTheBookmarksCarriedOver() {
        Intent launcher = AppDriver.launcher();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).create().start();
        MainActivity activity = controller.get();
        TextView state = activity.findViewById(R.id.app_update_fragment_tv_state_msg);
        TextView percent = activity.findViewById(R.id.app_update_fragment_tv_state_progress);
        ProgressBar bar = activity.findViewById(R.id.app_update_fragment_progressbar);
        View done = activity.findViewById(R.id.app_update_fragment_btn_done);
        // The task started with the application; its progress reaches the screen from onResume
        // on, each report ending with the state text.
        List<String> shown = new ArrayList<>();
        state.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(state.getText() + "|" + percent.getText() + "|"
                        + (bar.isIndeterminate() ? "~" : bar.getProgress()));
            }
        });
        controller.postCreate(null).resume().visible();
        AppDriver.runUntil("the update", done::isEnabled);

        String reading = activity.getString(
                R.string.app_update_fragment_state_message_querying_bookmarks);
        String copying = activity.getString(
                R.string.app_update_fragment_state_message_copying_databas);
        String updating = activity.getString(
                R.string.app_update_fragment_state_message_updating_bookmarks);
        // three databases to copy (the bibles list and two bibles), three bookmarks to update
        assertEquals(Arrays.asList(reading + "||~", copying + "|0%|0", copying + "|33%|33",
                copying + "|66%|66", copying + "|100%|100", updating + "|0%|0",
                updating + "|33%|33", updating + "|66%|66", updating + "|100%|100", "||~"), shown);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        for (String key : DEPRECATED_SETTINGS) {
            assertFalse(key, settings.contains(key));
        }
        assertFalse(activity.getDatabasePath("bible_data_base").exists());

        done.performClick();
        AppDriver.runUntil("the reader", () -> {
            ListView verses = activity.findViewById(R.id.reader_page_fragment_listview);
            return verses != null && verses.getVisibility() == View.VISIBLE
                    && verses.getChildCount() > 3;
        });
        ListView verses = activity.findViewById(R.id.reader_page_fragment_listview);
        assertEquals("1 In the beginning God created the heaven and the earth.",
                ((TextView) verses.getChildAt(0)).getText().toString());
        // The current bookmark (verse 1) and the legacy one (verse 3) sit on their verses.
        assertEquals(ResourceUtils.getTextBackgroundHighlightColor(BLUE),
                VerseActionsTest.highlight(verses.getChildAt(0)));
        assertEquals(0, VerseActionsTest.highlight(verses.getChildAt(1)));
        assertEquals(ResourceUtils.getTextBackgroundHighlightColor(RED),
                VerseActionsTest.highlight(verses.getChildAt(2)));

        // The next start goes straight to the reader.
        controller.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertNull(next.findViewById(R.id.app_update_fragment_btn_done));
        AppDriver.runUntil("the reader again", () -> {
            ListView list = next.findViewById(R.id.reader_page_fragment_listview);
            return list != null && list.getChildCount() > 0;
        });
    }

    @Test
    @Config(application = UpgradedApplication.class)
    public void bookmarksMoveOntoTheNewVersesWithTheirLabelsAndColour() {
        AppDriver.finishUpdate();
        Vector<Verse> bookmarks = BibleProviderUtils.queryBookmarkedAndHighlightedVerses(
                RuntimeEnvironment.getApplication(), false, false);

        assertEquals(3, bookmarks.size());
        // sorted by verse id: not found in the new data, it keeps all but its old verse id
        assertBookmark(bookmarks.get(0), 3, BibleProviderUtils.ID_NONE, 51, 1, "lost", "[gone]",
                BLUE);
        // the current bookmark keeps its row and gets the new verse
        assertBookmark(bookmarks.get(1), 1, 1, 1, 1,
                "In the beginning God created the heaven and the earth.", "[]", BLUE);
        assertBookmark(bookmarks.get(2), 2, 3, 1, 3,
                "And God said, Let there be light: and there was light.", "[faith, hope]", RED);
        assertEquals("KJV", bookmarks.get(2).getBibleShortName());
    }

    @Test
    public void withoutLegacyTableNothingIsCarriedOverAndALateScreenStillGetsDone() {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdateTask task = AppUpdateTask.getInstance(app);
        AppDriver.runUntil("the update", () -> task.getStatus() == AsyncTask.Status.FINISHED);

        // No legacy file: the provider opened an empty database whose query failed.
        assertTrue(BibleProviderUtils.queryBookmarkedAndHighlightedVerses(app, false, false)
                .isEmpty());
        // The update ended before any screen listened; the screen that comes later is told.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, AppDriver.launcher()).setup();
        assertTrue(controller.get().findViewById(R.id.app_update_fragment_btn_done).isEnabled());
        // Turned before Done is pressed, the new screen offers Done as well.
        controller.recreate();
        MainActivity activity = controller.get();
        View done = activity.findViewById(R.id.app_update_fragment_btn_done);
        assertTrue(done.isEnabled());
        done.performClick();
        HighlightedVersesTest.awaitReader(activity);
    }

    private static void assertBookmark(Verse bookmark, long bookmarkId, long verseId,
            int chapter, int number, String text, String labels, int color) {
        assertEquals(bookmarkId, bookmark.getBookMarkId());
        assertEquals(verseId, bookmark.getId());
        assertEquals(chapter, bookmark.getChapterNumber());
        assertEquals(number, bookmark.getNumber());
        assertEquals(text, bookmark.getText());
        assertEquals(labels, bookmark.getLabels().toString());
        assertEquals(color, bookmark.getHighLightColor());
    }
}
