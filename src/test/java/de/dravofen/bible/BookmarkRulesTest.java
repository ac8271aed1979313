/*
 * Tests the bookmark rules beneath the screens: BibleProviderUtils.setBookmarks keeps exactly one
 * stored row per verse, getLabelGroups builds one group for each label, Verse checks and splits
 * its labels, and Chapter takes bookmarks into its own verses. The helper store sets a verse's
 * bible name, colour and labels and then saves it. The helper rows reads the stored bookmarks back
 * as "locator bible colour labels" strings, so each step can be compared with the table.
 */
package de.dravofen.bible;

import android.content.ContentUris;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import de.dravofen.bible.models.Chapter;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.utilities.BibleProviderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The rules under jobs 5 to 9: bookmark rows, label groups, a verse's labels and merging stored
 * bookmarks into a chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void awaitTheBibles() {
        // getVerse and queryChapter need the bible data that the update copies into place.
        AppDriver.finishUpdate();
    }

    @Test
    public void setBookmarksInsertsUpdatesAndDeletesOneRowPerVerse() {
        // A null verse stores nothing and returns ID_NONE.
        assertEquals(BibleProviderUtils.ID_NONE, BibleProviderUtils.setBookmarks(null, context));
        long id = store(BibleProviderUtils.getVerse(context, 1, 1, 1, 3), 0xFFF44336, null);
        assertNotEquals(BibleProviderUtils.ID_NONE, id);

        // Highlighted again after the reader loaded the chapter anew: still the one row.
        Chapter chapter = BibleProviderUtils.queryChapter(1, 1, 1, context, true);
        // Merging the stored bookmarks gives the freshly loaded verse the existing row's id, so
        // the next store updates that row instead of adding a second one.
        chapter.setBookMarkedVerse(
                BibleProviderUtils.queryBookmarkedAndHighlightedVerses(context, false, false));
        // The index is zero-based, so index 2 is verse 3, the one stored above.
        Verse verse = chapter.getVerse(2);
        assertEquals(id, store(verse, 0xFF2196F3, null));
        // 0xFF2196F3 read as a signed int is -14575885, which is how the colour appears in the
        // row.
        assertEquals(Arrays.asList("Genesis 1, 3 KJV -14575885 []"), rows());
        // Colour 0 with a label still keeps the row; only the colour and the labels change.
        assertEquals(id, store(verse, 0, "faith"));
        assertEquals(Arrays.asList("Genesis 1, 3 KJV 0 [faith]"), rows());

        // A row deleted behind the verse's back comes again under a new id.
        context.getContentResolver().delete(
                ContentUris.withAppendedId(BibleProvider.Bookmarks.CONTENT_URI, id), null, null);
        // The verse still carries the old id. Saving it again adds a new row, and the verse takes
        // that row's id.
        long newId = store(verse, 0, null);
        assertNotEquals(id, newId);
        assertEquals(newId, verse.getBookMarkId());
        assertEquals(Arrays.asList("Genesis 1, 3 KJV 0 [faith]"), rows());

        // Without colour and labels the row goes.
        verse.removeLabel("faith");
        // With no colour and no labels left, the row is deleted, and both the result and the
        // verse's id go back to ID_NONE.
        assertEquals(BibleProviderUtils.ID_NONE, store(verse, 0, null));
        assertEquals(BibleProviderUtils.ID_NONE, verse.getBookMarkId());
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void labelGroupsCollectEachLabelsVersesSortedIgnoringCase() {
        store(BibleProviderUtils.getVerse(context, 1, 1, 1, 1), 0, "Grace,faith");
        store(BibleProviderUtils.getVerse(context, 1, 1, 1, 3), 0, "faith");
        // A verse with a colour but no labels belongs to no group.
        store(BibleProviderUtils.getVerse(context, 1, 1, 1, 5), 0xFFF44336, null);
        store(BibleProviderUtils.getVerse(context, 1, 43, 3, 16), 0, "Hope,Grace,_label_general");

        List<String> groups = new ArrayList<>();
        for (Label label : BibleProviderUtils.getLabelGroups(context)) {
            StringBuilder group = new StringBuilder(label.getName());
            for (Verse verse : label.getBookMarks()) {
                group.append(" | ").append(verse.getLocator());
            }
            groups.add(group.toString());
        }
        // The order ignores case, so "faith" comes before "Grace" although 'G' sorts before 'f' by
        // plain char value. Within a group, the verses follow Bible order.
        assertEquals(Arrays.asList("_label_general | John 3, 16",
                "faith | Genesis 1, 1 | Genesis 1, 3", "Grace | Genesis 1, 1 | John 3, 16",
                "Hope | John 3, 16"), groups);
    }

    @Test
    public void verseLabelsRefuseCommasAndDuplicatesAndSplitStoredLabels() throws Exception {
        Verse verse = new Verse(3, 1, 1, "Genesis", 1, 3, "text");
        verse.addLabel("faith");
        try {
            verse.addLabel("hope,love");
            fail("comma accepted");
        } catch (Verse.IllegalLabelFormatException expected) {
            // refused
        }
        try {
            verse.addLabel("faith");
            fail("duplicate accepted");
        } catch (Verse.DuplicateLabelException expected) {
            // refused
        }
        // Duplicates are compared case-sensitively, so "Faith" is accepted next to "faith".
        verse.addLabel("Faith");
        // null adds nothing. The comma-separated form is split into single labels, bypassing the
        // comma check that addLabel applies.
        verse.addCommaSeparatedLabels(null);
        verse.addCommaSeparatedLabels("hope,love");
        assertEquals(Arrays.asList("faith", "Faith", "hope", "love"), verse.getLabels());
        assertEquals("faith,Faith,hope,love", verse.getCommaSeparatedLabels());
        verse.setLabels(new ArrayList<>());
        // An empty label list gives null, not an empty string.
        assertNull(verse.getCommaSeparatedLabels());
    }

    @Test
    public void chapterTakesOverTheBookmarksOfItsOwnVersesOnly() {
        Vector<Verse> verses = new Vector<>();
        for (int number = 1; number <= 3; number++) {
            verses.add(new Verse(number, 1, 1, "Genesis", 1, number, "text"));
        }
        Chapter chapter = new Chapter(1, 1, verses);
        Verse bookmark = new Verse(2, 1, 1, "Genesis", 1, 2, "text");
        bookmark.setBookMarkId(7);
        bookmark.setBibleShortName("KJV");
        bookmark.addCommaSeparatedLabels("faith,hope");
        bookmark.setHighLightColor(0xFFF44336);
        // Verse id 3 of another bible is another verse.
        Verse otherBible = new Verse(3, 2, 1, "Génesis", 1, 3, "texto");
        otherBible.setBookMarkId(8);
        otherBible.setHighLightColor(0xFF2196F3);
        chapter.setBookMarkedVerse(new Vector<>(Arrays.asList(bookmark, otherBible)));

        List<String> merged = new ArrayList<>();
        for (Verse verse : chapter.getVerses()) {
            merged.add(verse.getBookMarkId() + " " + verse.getBibleShortName() + " "
                    + verse.getLabels() + " " + verse.getHighLightColor());
        }
        // The verses with no bookmark keep their defaults: bookmark id -1, no bible name, no
        // labels and colour 0.
        assertEquals(Arrays.asList("-1 null [] 0", "7 KJV [faith, hope] " + 0xFFF44336,
                "-1 null [] 0"), merged);
    }

    private long store(Verse verse, int colour, String labels) {
        verse.setBibleShortName("KJV");
        verse.setHighLightColor(colour);
        // Adds to the verse's existing labels rather than replacing them; null adds nothing.
        verse.addCommaSeparatedLabels(labels);
        // Returns the stored row's id, or ID_NONE when the row was removed or never written.
        return BibleProviderUtils.setBookmarks(verse, context);
    }

    /** The stored rows: locator, bible, colour and labels. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Verse row : BibleProviderUtils.queryBookmarkedAndHighlightedVerses(
                context, false, false)) {
            rows.add(row.getLocator() + " " + row.getBibleShortName() + " "
                    + row.getHighLightColor() + " " + row.getLabels());
        }
        return rows;
    }
}
