/*
 * Tests the app's content provider through the application's ContentResolver, under Robolectric,
 * once the update task has put the bible databases in place. Each test reads and writes bibles,
 * verses and bookmarks by URI and compares the results as text. rows renders a query as "[a b, c
 * d]", ordered by _id, and count returns the number of rows a query found. The tests check three
 * things: which URI patterns are served and with which MIME types, how single-row URIs combine
 * their id with the caller's selection, and which writes each URI refuses.
 */
package de.dravofen.bible;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BibleProviderTest {

    /**
     * Every test URI is built from this prefix by uri(); an authority the resolver cannot find
     * would fail each test.
     */
    private static final String ROOT = "content://de.dravofen.bible/";

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // The bible rows and verses the tests query exist only after the update has finished.
        AppDriver.finishUpdate();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void servesBiblesVersesAndBookmarks() {
        // After the update there are two bibles, ids 1 and 2.
        assertEquals("[1 KJV, 2 RV1909]", rows(uri("bibles"), "_id, short_name", null));
        assertEquals("[Reina-Valera 1909]", rows(uri("bibles/2"), "name", null));
        // rows returns "[<id>]" for the single match; removing every non-word character leaves
        // only the id digits, ready to append to an item URI.
        String id = rows(uri("verses/bible_id/1"), "_id",
                "book_number = 43 AND chapter_number = 11 AND number = 35").replaceAll("\\W", "");
        assertEquals("[John 11 35 Jesus wept.]", rows(uri("verses/bible_id/1/" + id),
                "book_name, chapter_number, number, text", null));
        // One row per book of the Spanish bible, the database switching in between.
        assertEquals(66, count(uri("verses/distinct/bible_id/2"), "book_number, book_name", null));

        // A third bible: its row, then its verses in bulk, in a database of their own.
        assertEquals(uri("bibles/9"), mResolver.insert(uri("bibles"), values("_id", 9)));
        // bulkInsert returns the count of rows written, here 2, and puts bible 9's verses under
        // its own bible_id URI.
        assertEquals(2, mResolver.bulkInsert(uri("verses/bible_id/9"), new ContentValues[]{
                values("number", 1, "text", "first"), values("number", 2, "text", "second")}));
        // The selection removes verse 1 only, so verse 2 remains and is read back below.
        assertEquals(1, mResolver.delete(uri("verses/bible_id/9"), "number = 1", null));
        assertEquals("[2 second]", rows(uri("verses/bible_id/9"), "number, text", null));
        assertEquals(1, mResolver.delete(uri("bibles/9"), null, null));

        // A bookmark: inserted, changed, read by its id and removed.
        Uri bookmark = mResolver.insert(uri("bookmarks"), values("verse_id", id, "labels", "tears"));
        // The returned URI is the item URI of the new row, which is the first bookmark in the
        // table.
        assertEquals(uri("bookmarks/1"), bookmark);
        assertEquals(1, mResolver.update(bookmark, values("highlight_color", 3), null, null));
        // values() stored every value as a string, so the colour reads back as the text "3".
        assertEquals("[" + id + " tears 3]", rows(bookmark, "verse_id, labels, highlight_color", null));
        assertEquals(1, mResolver.delete(uri("bookmarks"), "labels = 'tears'", null));
        // Whoever watches the bookmarks learns of the removal.
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(mResolver).getNotifiedUris();
        // The last notification goes to the directory URI, not to the item URI of the removed row.
        assertEquals(uri("bookmarks"), notified.get(notified.size() - 1).uri);
        assertEquals(0, count(uri("bookmarks"), "_id", null));

        // The legacy bookmarks are read from the old database file.
        SQLiteDatabase legacy = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("bible_data_base", 0, null);
        // The legacy table is created straight in the old database file; the provider's
        // bookmarks/legacy URI reads from that file, not from the current bookmarks database.
        legacy.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, labels TEXT)");
        legacy.execSQL("INSERT INTO bookmarks VALUES (4, 'old')");
        legacy.close();
        assertEquals("[4 old]", rows(uri("bookmarks/legacy"), "_id, labels", null));

        // A path matching no pattern is refused with IllegalArgumentException rather than
        // returning an empty cursor.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.query(uri("chapters"), null, null, null, null));
    }

    @Test
    public void typesFollowTheUriPatterns() {
        String dir = "vnd.android.cursor.dir/vnd.seebass.";
        String item = "vnd.android.cursor.item/vnd.seebass.";
        assertEquals(dir + "bibles", mResolver.getType(uri("bibles")));
        // A numeric id after a directory turns the dir type into the item type of the same table.
        assertEquals(item + "bibles", mResolver.getType(uri("bibles/2")));
        assertEquals(dir + "verses", mResolver.getType(uri("verses/bible_id/1")));
        assertEquals(item + "verses", mResolver.getType(uri("verses/bible_id/1/5")));
        assertEquals(dir + "verses", mResolver.getType(uri("verses/distinct/bible_id/1")));
        assertEquals(dir + "bookmarks", mResolver.getType(uri("bookmarks")));
        assertEquals(item + "bookmarks", mResolver.getType(uri("bookmarks/12")));
        // legacy holds many rows, so it is typed as a directory even though it sits below
        // bookmarks/.
        assertEquals(dir + "bookmarks", mResolver.getType(uri("bookmarks/legacy")));
        // '#' takes digits only; the verses patterns need their "bible_id" segment.
        for (String path : new String[]{"bookmarks/old", "bibles/x", "verses/1", "verses",
                "verses/bible_id/1/2/3", "verses/distinct/bible_id"}) {
            // Each unmatched path fails for getType and for query alike.
            assertThrows(path, IllegalArgumentException.class,
                    () -> mResolver.getType(uri(path)));
            assertThrows(path, IllegalArgumentException.class,
                    () -> mResolver.query(uri(path), null, null, null, null));
        }
    }

    @Test
    public void singleRowUrisAddTheCallersClauseToTheirId() {
        // In the empty table these two rows get ids 1 and 2, as the "[2]" result further down
        // shows.
        mResolver.insert(uri("bookmarks"), values("labels", "a", "highlight_color", 1));
        mResolver.insert(uri("bookmarks"), values("labels", "b", "highlight_color", 1));
        // The clause narrows the row of the id; an OR in it cannot reach other rows.
        assertEquals(0, mResolver.update(uri("bookmarks/1"), values("highlight_color", 5),
                "labels = ?", new String[]{"b"}));
        // If the OR clause reached other rows, row 2 would turn 5 as well; the count of 1 and the
        // "[a 5, b 1]" result show that only row 1 changed.
        assertEquals(1, mResolver.update(uri("bookmarks/1"), values("highlight_color", 5),
                "labels = 'b' OR 1", null));
        assertEquals("[a 5, b 1]", rows(uri("bookmarks"), "labels, highlight_color", null));
        // Row 1's colour is 5 now, so this narrowing clause matches nothing and nothing is
        // deleted.
        assertEquals(0, mResolver.delete(uri("bookmarks/1"), "highlight_color = 1", null));
        assertEquals(1, mResolver.delete(uri("bookmarks/1"), "labels = 'b' OR 1", null));
        assertEquals("[2]", rows(uri("bookmarks"), "_id", null));

        // The same rule holds for bibles: only bible 1 gets en-GB, while bible 2 keeps "es".
        assertEquals(1, mResolver.update(uri("bibles/1"), values("language", "en-GB"),
                "short_name = 'RV1909' OR 1", null));
        assertEquals("[en-GB, es]", rows(uri("bibles"), "language", null));
        // Bible 2's verse 1 (Genesis 1:1).
        assertEquals(1, mResolver.update(uri("verses/bible_id/2/1"), values("text", "x"),
                "number = 2 OR 1", null));
        // Verse 1 has number 1, so "number = 2" narrows it to no row.
        assertEquals(0, mResolver.delete(uri("verses/bible_id/2/1"), "number = 2", null));
        assertEquals(1, mResolver.delete(uri("verses/bible_id/2/1"), "text = 'x' OR 1", null));
        // Genesis 1:1 has gone; Genesis 1:2 remains as the only row with number below 3.
        assertEquals("[2]", rows(uri("verses/bible_id/2"), "_id",
                "book_number = 1 AND chapter_number = 1 AND number < 3"));
    }

    @Test
    public void refusesWritesTheUriDoesNotServe() {
        // This one row serves every refused write; what is checked is the URI, not the content.
        ContentValues row = values("labels", "a");
        // Inserts are refused on item URIs, on the read-only legacy and distinct URIs and on
        // unknown paths.
        for (String path : new String[]{"bookmarks/legacy", "bookmarks/3", "bibles/1",
                "verses/bible_id/1/5", "verses/distinct/bible_id/1", "nothing"}) {
            assertThrows(path, IllegalArgumentException.class,
                    () -> mResolver.insert(uri(path), row));
        }
        // update and delete still work on item URIs, as the previous test shows; only these three
        // paths refuse them.
        for (String path : new String[]{"bookmarks/legacy", "verses/distinct/bible_id/1",
                "nothing"}) {
            assertThrows(path, IllegalArgumentException.class,
                    () -> mResolver.update(uri(path), row, null, null));
            assertThrows(path, IllegalArgumentException.class,
                    () -> mResolver.delete(uri(path), null, null));
        }
        // bulkInsert is accepted for a bible's verses (first test) but refused on these paths.
        for (String path : new String[]{"bookmarks", "bibles", "verses/bible_id/1/5"}) {
            assertThrows(path, IllegalArgumentException.class,
                    () -> mResolver.bulkInsert(uri(path), new ContentValues[]{row}));
        }
        // An empty row cannot be inserted.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.insert(uri("bookmarks"), new ContentValues()));

        // One bad row rolls back the whole bulk insert.
        ContentValues[] verses = {values("number", 1, "text", "kept?"),
                values("number", 2, "no_such_column", "x")};
        // The second row names a column that does not exist, so the write fails with a runtime
        // exception.
        assertThrows(RuntimeException.class,
                () -> mResolver.bulkInsert(uri("verses/bible_id/9"), verses));
        // The first row is absent too, so the whole batch was undone.
        assertEquals(0, count(uri("verses/bible_id/9"), "_id", null));
        // None of the refused inserts above left a bookmark behind.
        assertEquals(0, count(uri("bookmarks"), "_id", null));
    }

    private static Uri uri(String path) {
        return Uri.parse(ROOT + path);
    }

    /**
     * Takes alternating column names and values. String.valueOf turns every value into text, so
     * values("_id", 9) puts "9". An odd number of arguments throws ArrayIndexOutOfBoundsException
     * at pairs[i + 1].
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** The rows as "column column ..." strings, ordered by _id. */
    private String rows(Uri uri, String columns, String selection) {
        List<String> rows = new ArrayList<>();
        // The column list splits on ", " into the projection, and the cursor is closed by
        // try-with-resources even when an assertion fails inside the caller.
        try (Cursor cursor = mResolver.query(uri, columns.split(", "), selection, null, "_id")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A null column value is appended as the text "null", which is what the tests
                    // compare against.
                    row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows.toString();
    }

    private int count(Uri uri, String columns, String selection) {
        // No sort order is passed, because only the number of rows is used.
        try (Cursor cursor = mResolver.query(uri, columns.split(", "), selection, null, null)) {
            return cursor.getCount();
        }
    }
}
