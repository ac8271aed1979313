package de.dravofen.bible.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.QueryChapterListener;
import de.dravofen.bible.models.Chapter;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.util.HashMap;

/**
 * Keeps one task per bible id, book number and chapter number. onPostExecute or onCancelled drops
 * it, so the next getInstance builds a fresh task, because an AsyncTask can execute only once.
 */
public class QueryChapterTask extends AsyncTask<Void, Integer, Chapter>
{
	public static final String TAG = "QueryChapterTask";
	private static final HashMap<String, QueryChapterTask> sTaskInstances = new HashMap<>();
	private Context mContext;
	private long mBibleId;
	private int mBookNumber;
	private int mChapterNumber;
	private QueryChapterListener mListener;

	private QueryChapterTask(Context context, long bibleId, int bookNumber, int chapterNumber)
	{
		mContext = context;
		mBibleId = bibleId;
		mBookNumber = bookNumber;
		mChapterNumber = chapterNumber;
	}

	private static String getKey(long bibleId, int bookNumber, int chapterNumber)
	{
		return bibleId + "_" + bookNumber + "_" + chapterNumber;
	}

	public synchronized static QueryChapterTask getInstance(Context context, long bibleId,
	        int bookNumber, int chapterNumber)
	{
		String key = getKey(bibleId, bookNumber, chapterNumber);
		QueryChapterTask task = sTaskInstances.get(key);
		if (task == null)
		{
			task = new QueryChapterTask(context, bibleId, bookNumber, chapterNumber);
			sTaskInstances.put(key, task);
		}

		return task;
	}

	public synchronized static QueryChapterTask getExistingInstance(long bibleId, int bookNumber,
	        int chapterNumber)
	{
		return sTaskInstances.get(getKey(bibleId, bookNumber, chapterNumber));
	}

	/**
	 * True once the task has been executed; it then must not be executed again.
	 */
	public boolean isRunning()
	{
		return getStatus() != Status.PENDING;
	}

	public synchronized static void releaseAllInstances()
	{
		sTaskInstances.clear();
	}

	public void setListener(QueryChapterListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onQueryChapterTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Chapter doInBackground(Void... params)
	{
		Chapter chapter = null;

		try
		{
			chapter = BibleProviderUtils.queryChapter(mBibleId, mBookNumber, mChapterNumber,
			        mContext, true);
			// Copies bookmark ids, labels and colours onto the chapter's verses.
			chapter.setBookMarkedVerse(
			        BibleProviderUtils.queryBookmarkedAndHighlightedVerses(mContext, false, false));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			chapter = null;
		}

		// This is null when the query threw, so the listener must accept a null result.
		return chapter;
	}

	@Override
	protected void onPostExecute(Chapter result)
	{
		if (mListener != null)
		{
			mListener.onQueryChapterTaskFinished(result);
		}

		synchronized (QueryChapterTask.class)
		{
			String key = getKey(mBibleId, mBookNumber, mChapterNumber);
			if (sTaskInstances.get(key) == this)
			{
				sTaskInstances.remove(key);
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled(Chapter result)
	{
		// A cancelled task never reaches onPostExecute; it is dropped here instead.
		synchronized (QueryChapterTask.class)
		{
			String key = getKey(mBibleId, mBookNumber, mChapterNumber);
			if (sTaskInstances.get(key) == this)
			{
				sTaskInstances.remove(key);
			}
		}
		super.onCancelled(result);
	}

}
