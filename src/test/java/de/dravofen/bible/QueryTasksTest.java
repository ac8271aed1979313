/*
 * Robolectric tests of the reader's query tasks for bibles, books and chapters. QueryBooksTask and
 * QueryChapterTask are got through getInstance, per bible or per bible, book and chapter, and
 * looked up through getExistingInstance. A task that fails hands null to its listener and can no
 * longer be found. A cancelled bible query stops counting as running, so a new one can run. The
 * application's low-memory callback empties both lookups. Each test lets AppDriver finish its
 * update before it queries.
 */
package de.dravofen.bible;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import de.dravofen.bible.interfaces.QueryBiblesListener;
import de.dravofen.bible.interfaces.QueryBooksListener;
import de.dravofen.bible.interfaces.QueryChapterListener;
import de.dravofen.bible.models.Bible;
import de.dravofen.bible.models.Book;
import de.dravofen.bible.models.Chapter;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.tasks.QueryBiblesTask;
import de.dravofen.bible.tasks.QueryBooksTask;
import de.dravofen.bible.tasks.QueryChapterTask;
import de.dravofen.bible.utilities.BibleProviderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The reader's cached query tasks: their results, their failures and their release.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryTasksTest {

    @Test
    public void queryBooksCountsTheChaptersOfEachBook() {
        AppDriver.finishUpdate();
        Vector<Book> books = BibleProviderUtils.queryBooks(1, RuntimeEnvironment.getApplication());

        // Books are indexed from 0, so the book numbered n sits at index n - 1, such as Psalms,
        // numbered 19, at index 18.
        assertEquals(66, books.size());
        assertBook(books.get(0), 1, "Genesis", 50);
        assertBook(books.get(1), 2, "Exodus", 40);
        assertBook(books.get(18), 19, "Psalms", 150);
        assertBook(books.get(65), 66, "Revelation", 22);
    }

    @Test
    public void tasksHandNullToTheirListenerWhenTheQueryFailsAndAreThenDropped() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.finishUpdate();
        // Bible 7 has a verses database without its table, so every query on it throws.
        File file = app.getDatabasePath(BibleProvider.FILE_NAME_VERSES_PREFIX + 7);
        // Only a version is set on the new file and no table is created, so queries on bible 7
        // find the database but not its data.
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(file, null);
        broken.setVersion(1);
        broken.close();

        // Each callback adds a string, so a null result shows up as "books: null" or "chapter:
        // null".
        List<Object> results = new ArrayList<>();
        QueryBooksTask booksTask = QueryBooksTask.getInstance(app, 7);
        booksTask.setListener(new QueryBooksListener() {
            @Override
            public void onQueryBooksTaskStarted() {
            }

            @Override
            public void onQueryBooksTaskFinished(Vector<Book> books) {
                results.add("books: " + books);
            }
        });
        QueryChapterTask chapterTask = QueryChapterTask.getInstance(app, 7, 1, 1);
        chapterTask.setListener(new QueryChapterListener() {
            @Override
            public void onQueryChapterTaskStarted() {
            }

            @Override
            public void onQueryChapterTaskFinished(Chapter chapter) {
                results.add("chapter: " + chapter);
            }
        });
        booksTask.execute();
        chapterTask.execute();
        AppDriver.runUntil("both tasks", () -> results.size() == 2);

        assertEquals(List.of("books: null", "chapter: null"), results);
        // A finished task can't run again: it is dropped, so the next screen gets a fresh one.
        assertNull(QueryBooksTask.getExistingInstance(7));
        assertNull(QueryChapterTask.getExistingInstance(7, 1, 1));
    }

    @Test
    public void aCancelledBibleQueryIsDroppedSoTheNextOneRuns() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.finishUpdate();
        QueryBiblesTask cancelled = QueryBiblesTask.getInstance(app);
        cancelled.execute();
        // cancel(false) does not interrupt the task. Its status turns FINISHED only after the task
        // has wound down, which is what the wait below looks for.
        cancelled.cancel(false);
        AppDriver.runUntil("the cancel", () -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(QueryBiblesTask.isRunning());

        List<Integer> results = new ArrayList<>();
        QueryBiblesTask next = QueryBiblesTask.getInstance(app);
        next.setListener(new QueryBiblesListener() {
            @Override
            public void onQueryBiblesTaskStarted() {
            }

            @Override
            public void onQueryBiblesTaskFinished(Vector<Bible> bibles) {
                results.add(bibles.size());
            }
        });
        next.execute();
        AppDriver.runUntil("the bibles", () -> results.size() == 1);
        // The new task runs to its end and reports the two bibles in the database.
        assertEquals(List.of(2), results);
    }

    @Test
    public void lowMemoryReleasesTheCachedQueryTasks() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.finishUpdate();
        QueryBooksTask.getInstance(app, 1);
        QueryChapterTask.getInstance(app, 1, 2, 3);

        // Calling the application's low-memory callback directly stands in for the system's call.
        app.onLowMemory();

        assertNull(QueryBooksTask.getExistingInstance(1));
        assertNull(QueryChapterTask.getExistingInstance(1, 2, 3));
    }

    private static void assertBook(Book book, int number, String name, int chapters) {
        assertEquals(number, book.getNumber());
        assertEquals(name, book.getName());
        // A book's size is its number of chapters.
        assertEquals(chapters, book.size());
    }
}
