/*
 * Reads and writes bibles, books, chapters, verses and bookmarks through the content resolver and
 * turns cursor rows into model objects. Query methods build a projection, selection and sort
 * order, query a BibleProvider URI and hand the cursor to a helper that walks it from first to
 * last row; closeCursor decides whether that helper closes it. The CursorLoader variants build the
 * same queries for loaders, and their cursors fit the same helpers. Bookmark writes go through
 * setBookmarks, which chooses insert, update or delete from the verse's color and labels and keeps
 * the verse's bookmark id in step.
 */
package de.dravofen.bible.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import de.dravofen.bible.models.Bible;
import de.dravofen.bible.models.Book;
import de.dravofen.bible.models.Chapter;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class BibleProviderUtils
{
	public static final String TAG = "BibleProviderUtils";
	/**
	 * Marks "no bible" or "no bookmark"; the query methods return null for it, deleteBookMark
	 * returns -1 and setBookmarks starts its result from it.
	 */
	public static final int ID_NONE = -1;

	/**
	 * Copies the whole verse, including labels and highlight color, into one new row. The new id
	 * is parsed from the last segment of the returned URI and stored on the verse, so a later
	 * setBookmarks call updates this row instead of inserting another.
	 */
	public synchronized static long insertBookmark(Verse verse, Context context)
	{
		ContentValues cv = new ContentValues();
		cv.put("bible_id", verse.getBibleId());
		cv.put("bible_short_name", verse.getBibleShortName());
		cv.put("book_name", verse.getBookName());
		cv.put("book_number", verse.getBookNumber());
		cv.put("chapter_number", verse.getChapterNumber());
		cv.put("verse_id", verse.getId());
		cv.put("number", verse.getNumber());
		cv.put("text", verse.getText());
		cv.put("labels", verse.getCommaSeparatedLabels());
		cv.put("highlight_color", verse.getHighLightColor());

		ContentResolver cr = context.getContentResolver();
		Uri newBookmarkUri = cr.insert(BibleProvider.Bookmarks.CONTENT_URI, cv);

		long bookMarkId = ContentUris.parseId(newBookmarkUri);
		verse.setBookMarkId(bookMarkId);
		return bookMarkId;
	}

	/**
	 * Runs the bible query on the calling thread and returns all bibles ordered by id; with
	 * closeCursor false the cursor stays open after the list is built.
	 */
	public synchronized static Vector<Bible> queryBibles(Context context,
	        boolean closeCursor)
	{
		BibleLog.d(TAG, "queryBibles()");
		// Projection
		String[] projection =
		{ "_id", "name", "short_name", "language" };

		// Build sort order
		String sortOrder = "_id";

		ContentResolver cr = context.getContentResolver();

		// Querying the content provider
		Cursor cursor = cr.query(BibleProvider.Bibles.CONTENT_URI, projection, null, null,
		        sortOrder);

		// Creating a bible list from cursor
		return getBibles(cursor, closeCursor);
	}

	public static CursorLoader getBiblesCursorLoader(Context context)
	{
		// Projection
		String[] projection =
		{ "_id", "name", "short_name", "language" };

		// Build sort order
		String sortOrder = "_id";

		// Querying the content provider
		return new CursorLoader(context, BibleProvider.Bibles.CONTENT_URI, projection, null,
		        null, sortOrder);
	}

	/**
	 * Builds one Bible per row in cursor order. On an empty cursor moveToFirst fails and
	 * isAfterLast is already true, so the loop never runs and an empty Vector, not null, comes
	 * back.
	 */
	public static Vector<Bible> getBibles(Cursor cursor, boolean closeCursor)
	{
		// Getting column indices of the bible cursor
		int idIndex = cursor.getColumnIndex("_id");
		int nameIndex = cursor.getColumnIndex("name");
		int shortNameIndex = cursor.getColumnIndex("short_name");
		int languageIndex = cursor.getColumnIndex("language");

		// Creating bible list
		Vector<Bible> bibles = new Vector<Bible>();

		// Adding bibles to list
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			long id = cursor.getLong(idIndex);
			String name = cursor.getString(nameIndex);
			String shortName = cursor.getString(shortNameIndex);
			String language = cursor.getString(languageIndex);

			Bible bible = new Bible(id, name, shortName, language);

			bibles.add(bible);
		}

		if (closeCursor)
		{
			cursor.close();
		}

		return bibles;
	}

	/**
	 * Returns null unless the id matches exactly one row. The cursor never leaves this method, so
	 * it is closed whatever closeCursor says.
	 */
	public synchronized static Bible getBible(long bibleId, Context context,
	        boolean closeCursor)
	{
		// Projection
		String[] projection =
		{ "_id", "name", "short_name", "language" };

		// Build sort order
		String sortOrder = "_id";

		ContentResolver cr = context.getContentResolver();

		// Appends the id as a last path segment, e.g. bible 3 gives the bibles URI followed by
		// "/3", so the provider returns at most that bible.
		Uri uri = ContentUris.withAppendedId(BibleProvider.Bibles.CONTENT_URI, bibleId);

		// Querying the content provider
		Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

		// Creating a bible list from cursor
		Vector<Bible> bibles = getBibles(cursor, true);

		// Returning only if one (1) bible was found
		return bibles.size() == 1 ? bibles.get(0) : null;
	}

	/**
	 * Returns null for ID_NONE; otherwise the books of one bible in the order their first row
	 * appears.
	 */
	public synchronized static Vector<Book> queryBooks(long bibleId, Context context)
	{
		if (bibleId == BibleProviderUtils.ID_NONE)
		{
			return null;
		}

		// Projection
		String[] projection =
		{ "book_number", "book_name", "chapter_number" };

		// Build sort order
		String sortOrder = "_id";

		ContentResolver cr = context.getContentResolver();
		// Uses the distinct verses URI with book and chapter columns only, so rows are
		// book/chapter combinations rather than single verses.
		Uri uri = getVersesUri(bibleId, true);

		// Querying content provider
		Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

		// Getting column indices for cursor
		int bookNrIndex = cursor.getColumnIndex("book_number");
		int bookNameIndex = cursor.getColumnIndex("book_name");

		// Creating book list
		Vector<Book> books = new Vector<Book>();

		// Adding books to list
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			// current book
			int bookNr = cursor.getInt(bookNrIndex);
			String bookName = cursor.getString(bookNameIndex);

			// Books are matched by name. A row whose name is already listed adds one to that
			// Book's size; a new name starts a Book at 1. Rows named A, A, B give A a size of 2
			// and B a size of 1.
			boolean bookFound = false;
			for (int i = 0; i < books.size(); i++)
			{
				Book currentBook = books.get(i);
				if (currentBook.getName().equals(bookName))
				{
					// Book already exists in list
					currentBook.setSize(currentBook.size() + 1);
					bookFound = true;
				}
			}

			if (!bookFound)
			{
				Book newBook = new Book(bibleId, bookNr, bookName, 1);
				books.add(newBook);
			}
		}

		// The cursor never leaves this method, so it is always closed.
		cursor.close();

		return books;
	}

	/**
	 * Returns null instead of a loader for ID_NONE, so callers must check before starting it.
	 */
	public static CursorLoader getBooksCursorLoader(Context context, long bibleId)
	{
		// Early exit if no bible ID was passed
		if (bibleId == BibleProviderUtils.ID_NONE)
		{
			return null;
		}
		// Projection
		String[] projection =
		{ "book_number", "book_name", "chapter_number" };

		// Build sort order
		String sortOrder = "_id";

		Uri uri = getVersesUri(bibleId, true);

		// Querying content provider
		return new CursorLoader(context, uri, projection, null, null, sortOrder);
	}

	/**
	 * Counts books by name exactly as queryBooks does, but on a cursor supplied by the caller, and
	 * it always closes that cursor.
	 */
	@Deprecated
	public synchronized static Vector<Book> getBooks(Cursor cursor, long bibleId)
	{
		// Getting column indices for cursor
		int bookNrIndex = cursor.getColumnIndex("book_number");
		int bookNameIndex = cursor.getColumnIndex("book_name");

		// Creating book list
		Vector<Book> books = new Vector<Book>();

		// Adding books to list
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			// current book
			int bookNr = cursor.getInt(bookNrIndex);
			String bookName = cursor.getString(bookNameIndex);

			boolean bookFound = false;
			for (int i = 0; i < books.size(); i++)
			{
				Book currentBook = books.get(i);
				if (currentBook.getName().equals(bookName))
				{
					// Book already exists in list
					currentBook.setSize(currentBook.size() + 1);
					bookFound = true;
				}
			}

			if (!bookFound)
			{
				Book newBook = new Book(bibleId, bookNr, bookName, 1);
				books.add(newBook);
			}
		}

		cursor.close();

		return books;
	}

	/**
	 * Selects the verses of one book and chapter of a bible, bound as arguments rather than pasted
	 * into the SQL, ordered by verse row id; returns null for ID_NONE.
	 */
	public synchronized static Chapter queryChapter(long bibleId, int bookNumber,
	        int chapterNumber, Context context, boolean closeCursor)
	{
		if (bibleId == BibleProviderUtils.ID_NONE)
		{
			return null;
		}

		// Projection
		String[] projection =
		{ "_id", "book_name", "number", "text" };

		// Selection
		String selection = "book_number = ? AND chapter_number = ?";
		String[] selectionArgs =
		{ String.valueOf(bookNumber), String.valueOf(chapterNumber) };

		// Build sort order
		String sortOrder = "_id";

		Uri uri = getVersesUri(bibleId, false);

		ContentResolver cr = context.getContentResolver();

		// Querying Content Provider
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		// The book and chapter numbers are passed on because the projection does not include them.
		return getChapter(cursor, bibleId, bookNumber, chapterNumber, closeCursor);
	}

	@Deprecated
	public static CursorLoader getChapterCursorLoader(long bibleId, int bookNumber,
	        int chapterNumber, Context context)
	{
		if (bibleId == BibleProviderUtils.ID_NONE)
		{
			return null;
		}

		// Projection
		String[] projection =
		{ "_id", "book_name", "number", "text" };

		// Selection
		String selection = "book_number = ? AND chapter_number = ?";
		String[] selectionArgs =
		{ String.valueOf(bookNumber), String.valueOf(chapterNumber) };

		// Build sort order
		String sortOrder = "_id";

		Uri uri = getVersesUri(bibleId, false);

		// Querying Content Provider
		return new CursorLoader(context, uri, projection, selection, selectionArgs,
		        sortOrder);
	}

	/**
	 * Every Verse gets the bookNumber and chapterNumber passed in, not values from the cursor, so
	 * the cursor must hold only that chapter. An empty cursor still yields a Chapter, with no
	 * verses.
	 */
	@Deprecated
	public synchronized static Chapter getChapter(Cursor cursor, long bibleId,
	        int bookNumber, int chapterNumber, boolean closeCursor)
	{
		// Getting column indices of the returned cursor
		int idIndex = cursor.getColumnIndex("_id");
		int bookNameIndex = cursor.getColumnIndex("book_name");
		int verseNumberIndex = cursor.getColumnIndex("number");
		int verseTextIndex = cursor.getColumnIndex("text");

		// Creating verse list
		Vector<Verse> verses = new Vector<Verse>();

		// Adding verses to list
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			try
			{
				long id = cursor.getLong(idIndex);
				String bookName = cursor.getString(bookNameIndex);
				int number = cursor.getInt(verseNumberIndex);
				// Rebuilds the text by decoding its default-charset bytes as UTF-8. An
				// UnsupportedEncodingException drops only that verse and the loop carries on.
				String text = new String(cursor.getString(verseTextIndex).getBytes(),
				        "UTF-8");

				Verse verse = new Verse(id, bibleId, bookNumber, bookName,
				        chapterNumber, number, text);

				verses.add(verse);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		if (closeCursor)
		{
			cursor.close();
		}

		return new Chapter(chapterNumber, bookNumber, verses);
	}

	/**
	 * Finds verses of one bible whose text contains the query, limited to the given book numbers;
	 * returns null for ID_NONE.
	 */
	public synchronized static Vector<Verse> search(long bibleId,
	        List<Integer> selectedBookNumbers, String query, Context context,
	        boolean closeCursor)
	{
		if (bibleId == BibleProviderUtils.ID_NONE)
		{
			return null;
		}

		// Projection
		String[] projection =
		{ "_id", "book_name", "book_number", "chapter_number", "number", "text" };

		// Making book numbers comma separated
		String commaSeparatedBookNumbers = null;
		// Joins the numbers with trailing commas and then cuts the last one, e.g. [1, 2, 3]
		// becomes "1,2,3" for the IN list.
		StringBuilder builder = new StringBuilder();
		for (int bookNumber : selectedBookNumbers)
		{
			builder.append(String.valueOf(bookNumber));
			builder.append(",");
		}

		// Remove last comma from string
		if (builder.length() > 0)
		{
			commaSeparatedBookNumbers = builder.substring(0, builder.length() - 1);
		}

		// Selection, the search text is passed as an argument
		String selection = "text LIKE ? AND book_number IN (" + commaSeparatedBookNumbers
		        + ")";
		// Wrapping the query in % makes LIKE match it anywhere in the text, e.g. "light" becomes
		// "%light%". The query text is bound as an argument, while the book numbers are inserted
		// into the SQL as digits.
		String[] selectionArgs =
		{ "%" + query + "%" };

		// Build sort order
		String sortOrder = "_id";

		ContentResolver cr = context.getContentResolver();
		Uri uri = getVersesUri(bibleId, false);

		// Querying content provider
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

		// Getting column indices of the returned cursor
		int idIndex = cursor.getColumnIndex("_id");
		int bookNameIndex = cursor.getColumnIndex("book_name");
		int bookNumberIndex = cursor.getColumnIndex("book_number");
		int chapterNumberIndex = cursor.getColumnIndex("chapter_number");
		int verseNumberIndex = cursor.getColumnIndex("number");
		int verseTextIndex = cursor.getColumnIndex("text");

		// Creating verse list
		Vector<Verse> verses = new Vector<Verse>();

		// Adding verses to list
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			// Unlike getChapter, book and chapter numbers come from each row, because results can
			// span many chapters and books.
			long id = cursor.getLong(idIndex);
			String bookName = cursor.getString(bookNameIndex);
			int bookNumber = cursor.getInt(bookNumberIndex);
			int chapterNumber = cursor.getInt(chapterNumberIndex);
			int verseNumber = cursor.getInt(verseNumberIndex);
			String verseText = cursor.getString(verseTextIndex);

			Verse verse = new Verse(id, bibleId, bookNumber, bookName, chapterNumber,
			        verseNumber, verseText);

			verses.add(verse);
		}

		if (closeCursor)
		{
			cursor.close();
		}

		return verses;
	}

	@Deprecated
	public static CursorLoader getBookmarkedVersesCursorLoader(Context context,
	        boolean onlyHighlighted)
	{
		// The same columns getBookmarkedVerses reads, so a cursor from this loader can be passed
		// straight to it.
		String[] projection =
		{ "_id", "bible_id", "bible_short_name", "book_number", "book_name",
		        "chapter_number", "verse_id", "number", "text", "labels",
		        "highlight_color" };

		String selection = null;
		String[] selArgs = null;
		if (onlyHighlighted)
		{
			// Keeps only rows whose color differs from COLOR_NONE, i.e. highlighted bookmarks;
			// without it every bookmark row is returned.
			selection = "highlight_color != ?";
			selArgs = new String[]
			{ String.valueOf(BibleProvider.Bookmarks.COLOR_NONE) };
		}

		String sortOrder = "verse_id";

		return new CursorLoader(context, BibleProvider.Bookmarks.CONTENT_URI, projection,
		        selection, selArgs, sortOrder);
	}

	/**
	 * In a bookmark row _id is the bookmark's own id and verse_id the verse's id, so the Verse is
	 * built from verse_id and the row id becomes its bookmark id.
	 */
	public static Vector<Verse> getBookmarkedVerses(Cursor cursor, boolean closeCursor)
	{
		int idIndex = cursor.getColumnIndex("_id");
		int bibleIdIndex = cursor.getColumnIndex("bible_id");
		int bibleShortNameIndex = cursor.getColumnIndex("bible_short_name");
		int bookNumberIndex = cursor.getColumnIndex("book_number");
		int bookNameIndex = cursor.getColumnIndex("book_name");
		int chapterNumberIndex = cursor.getColumnIndex("chapter_number");
		int verseIdIndex = cursor.getColumnIndex("verse_id");
		int verseNumberIndex = cursor.getColumnIndex("number");
		int verseTextIndex = cursor.getColumnIndex("text");
		int labelIndex = cursor.getColumnIndex("labels");
		int colorIndex = cursor.getColumnIndex("highlight_color");

		Vector<Verse> verses = new Vector<Verse>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			long bookMarkId = cursor.getLong(idIndex);
			long verseId = cursor.getLong(verseIdIndex);
			long bibleId = cursor.getLong(bibleIdIndex);
			String bookName = cursor.getString(bookNameIndex);
			int bookNumber = cursor.getInt(bookNumberIndex);
			int chapterNumber = cursor.getInt(chapterNumberIndex);
			int verseNumber = cursor.getInt(verseNumberIndex);
			String text = cursor.getString(verseTextIndex);
			String commaSeparatedLabels = cursor.getString(labelIndex);
			String bibleShortName = cursor.getString(bibleShortNameIndex);
			int highlightColor = cursor.getInt(colorIndex);

			Verse verse = new Verse(verseId, bibleId, bookNumber, bookName,
			        chapterNumber, verseNumber, text);

			verse.setBookMarkId(bookMarkId);
			verse.setBibleShortName(bibleShortName);
			// The stored comma-separated label string is split back into the verse's label list.
			verse.addCommaSeparatedLabels(commaSeparatedLabels);
			verse.setHighLightColor(highlightColor);

			verses.add(verse);
		}

		if (closeCursor)
		{
			cursor.close();
		}

		return verses;

	}

	/**
	 * Same query as the bookmarks loader but run immediately; legacy switches to
	 * CONTENT_URI_LEGACY, and the cursor is always closed.
	 */
	public static Vector<Verse> queryBookmarkedAndHighlightedVerses(Context context,
	        boolean onlyHighlighted, boolean legacy)
	{
		String[] projection =
		{ "_id", "bible_id", "bible_short_name", "book_number", "book_name",
		        "chapter_number", "verse_id", "number", "text", "labels",
		        "highlight_color" };

		String selection = null;
		String[] selArgs = null;
		if (onlyHighlighted)
		{
			selection = "highlight_color != ?";
			selArgs = new String[]
			{ String.valueOf(BibleProvider.Bookmarks.COLOR_NONE) };
		}

		String sortOrder = "verse_id";

		ContentResolver cr = context.getContentResolver();
		Uri contentUri;
		if (!legacy)
		{
			contentUri = BibleProvider.Bookmarks.CONTENT_URI;
		}
		else
		{
			contentUri = BibleProvider.Bookmarks.CONTENT_URI_LEGACY;
		}

		Cursor cursor = cr.query(contentUri, projection, selection, selArgs, sortOrder);

		return getBookmarkedVerses(cursor, true);
	}

	/**
	 * Groups all bookmarks by label name. A verse with labels X and Y is added to both groups, and
	 * a new Label is created the first time a name is seen.
	 */
	public static Vector<Label> getLabelGroups(Context context)
	{
		Vector<Verse> verses = queryBookmarkedAndHighlightedVerses(context, false, false);
		Vector<Label> labels = new Vector<Label>();

		for (int i = 0; i < verses.size(); i++)
		{
			// Current verse holding label names
			Verse verse = verses.get(i);
			for (int j = 0; j < verse.getLabels().size(); j++)
			{
				String currentVerseLabelName = verse.getLabels().get(j);
				boolean matchingLabelFound = false;
				for (int k = 0; k < labels.size(); k++)
				{
					Label currentLabel = labels.get(k);
					if (currentLabel.getName().equals(currentVerseLabelName))
					{
						// Label for verse already exists, adding verse to label
						// group
						matchingLabelFound = true;
						labels.get(k).addBookMark(verse);
					}
				}

				if (!matchingLabelFound)
				{
					Label newLabel = new Label(currentVerseLabelName);
					newLabel.addBookMark(verse);
					labels.add(newLabel);
				}
			}
		}

		// Sorting label list alphabetically using comparator
		Collections.sort(labels, new Comparator<Label>()
		{
			@Override
			public int compare(Label label1, Label label2)
			{
				return label1.getName().compareToIgnoreCase(label2.getName());
			}
		});

		return labels;
	}

	/**
	 * Looks up one verse by book, chapter and verse number in a bible.
	 */
	public static Verse getVerse(Context context, long bibleId, int bookNr,
	        int chapterNr, int verseNr)
	{
		String[] projection =
		{ "_id", "book_name", "text" };

		String selection = "book_number = ? AND chapter_number = ? AND number = ?";
		String[] selectionArgs =
		{ String.valueOf(bookNr), String.valueOf(chapterNr), String.valueOf(verseNr) };

		String sortOrder = "_id";

		Uri uri = BibleProviderUtils.getVersesUri(bibleId, false);
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

		int idIndex = cursor.getColumnIndex("_id");
		int bookNameIndex = cursor.getColumnIndex("book_name");
		int textIndex = cursor.getColumnIndex("text");

		Verse verse = null;
		// Only a single matching row produces a Verse; no match or several matches give null, and
		// the cursor is closed either way.
		if (cursor.getCount() == 1)
		{
			cursor.moveToFirst();
			long id = cursor.getLong(idIndex);
			String bookName = cursor.getString(bookNameIndex);
			String text = cursor.getString(textIndex);

			verse = new Verse(id, bibleId, bookNr, bookName, chapterNr, verseNr, text);
		}

		cursor.close();

		return verse;
	}

	/**
	 * Saves the verse's labels and highlight color as its bookmark and returns the bookmark id, or
	 * ID_NONE for a null verse or a removed bookmark.
	 */
	public static long setBookmarks(Verse verse, Context context)
	{
		long bookMarkId = BibleProviderUtils.ID_NONE;

		if (verse == null)
		{
			return bookMarkId;
		}

		BibleLog.d(TAG, "Setting bookmarks for " + verse.getLocator());
		// A verse with neither color nor labels keeps no bookmark row; deleteBookMark ignores
		// ID_NONE, so a verse without a bookmark is harmless here.
		if (verse.getHighLightColor() == BibleProvider.Bookmarks.COLOR_NONE && verse.getLabels().size() == 0)
		{
			// No color and no labels left, removing the bookmark if there is one
			deleteBookMark(verse.getBookMarkId(), context);
			verse.setBookMarkId(BibleProviderUtils.ID_NONE);

			BibleLog.d(TAG, "deleted " + verse.getLocator());
		}
		else
		{
			// No bookmark id yet means no row, so the full verse is inserted.
			if (verse.getBookMarkId() == BibleProviderUtils.ID_NONE)
			{
				BibleLog.d(TAG, "inserting " + verse.getLocator());
				bookMarkId = insertBookmark(verse, context);
			}
			else
			{
				// Updating existing bookmark
				BibleLog.d(TAG, "updating " + verse.getLocator());

				Uri uri = ContentUris.withAppendedId(BibleProvider.Bookmarks.CONTENT_URI,
				        verse.getBookMarkId());
				ContentValues values = new ContentValues();

				values.put("labels", verse.getCommaSeparatedLabels());
				values.put("highlight_color", verse.getHighLightColor());

				ContentResolver cr = context.getContentResolver();
				int updates = cr.update(uri, values, null, null);
				// If no row was updated, e.g. the row was deleted elsewhere, a new bookmark is
				// inserted and its new id replaces the old one on the verse.
				if (updates == 0)
				{
					bookMarkId = insertBookmark(verse, context);
				}
				else
				{
					bookMarkId = verse.getBookMarkId();
				}
			}
		}

		return bookMarkId;
	}

	/**
	 * Returns -1 for ID_NONE without touching the provider, otherwise the number of rows deleted
	 * for that id.
	 */
	public static int deleteBookMark(long bookMarkId, Context context)
	{
		int deletes;

		if (bookMarkId == BibleProviderUtils.ID_NONE)
		{
			deletes = -1;
		}
		else
		{

			Uri deleteUri = ContentUris.withAppendedId(BibleProvider.Bookmarks.CONTENT_URI,
			        bookMarkId);
			ContentResolver cr = context.getContentResolver();
			deletes = cr.delete(deleteUri, null, null);
		}

		return deletes;
	}

	/**
	 * Re-saves every verse in the label through setBookmarks, which updates each bookmark from the
	 * verse's current labels and color, or deletes it when none are left.
	 */
	public static void deleteLabel(Label label, Context context)
	{
		BibleLog.d(TAG, "deleteLabel() called for '" + label.getName() + "'");

		for (Verse verse : label.getBookMarks())
		{
			setBookmarks(verse, context);
		}
	}

	/**
	 * Adds "bible_id" and the id as path segments, e.g. bible 3 gives the verses URI followed by
	 * "/bible_id/3"; distinct chooses CONTENT_URI_DISTINCT as the base.
	 */
	private static Uri getVersesUri(long bibleId, boolean distinct)
	{
		Uri contentUri;
		if (distinct)
		{
			contentUri = BibleProvider.Verses.CONTENT_URI_DISTINCT;
		}
		else
		{
			contentUri = BibleProvider.Verses.CONTENT_URI;
		}
		Uri.Builder builder = contentUri.buildUpon();
		builder.appendPath("bible_id");
		builder.appendPath(String.valueOf(bibleId));

		return builder.build();
	}

	/**
	 * A null cursor counts as no bookmark; otherwise any row for the id means it exists, and the
	 * cursor is closed before returning.
	 */
	public static boolean bookmarkExists(Context context, long id)
	{
		String[] projection =
		{ "number" };

		ContentResolver cr = context.getContentResolver();

		Uri uri = ContentUris.withAppendedId(BibleProvider.Bookmarks.CONTENT_URI, id);
		Cursor cursor = cr.query(uri, projection, null, null, null);
		boolean exists = cursor != null && cursor.getCount() > 0;
		if (cursor != null)
		{
			cursor.close();
		}
		return exists;
	}
}
