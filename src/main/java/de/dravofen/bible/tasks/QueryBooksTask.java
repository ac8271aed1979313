package de.dravofen.bible.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.QueryBooksListener;
import de.dravofen.bible.models.Book;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Keeps one task per bible id. onPostExecute or onCancelled drops it, so the next getInstance
 * builds a fresh task, because an AsyncTask can execute only once.
 */
public class QueryBooksTask extends AsyncTask<Void, Integer, Vector<Book>>
{
	public static final String TAG = "QueryBooksTask";
	private static final HashMap<Long, QueryBooksTask> sTaskInstances = new HashMap<>();
	private Context mContext;
	private long mBibleId;
	private QueryBooksListener mListener;

	private QueryBooksTask(Context context, long bibleId)
	{
		mContext = context;
		mBibleId = bibleId;
	}

	public synchronized static QueryBooksTask getInstance(Context context, long bibleId)
	{
		QueryBooksTask task = sTaskInstances.get(bibleId);
		if (task == null)
		{
			task = new QueryBooksTask(context, bibleId);
			sTaskInstances.put(bibleId, task);
		}

		return task;
	}

	public synchronized static QueryBooksTask getExistingInstance(long bibleId)
	{
		return sTaskInstances.get(bibleId);
	}

	public synchronized static boolean isInstanceRunning(long bibleId)
	{
		QueryBooksTask task = sTaskInstances.get(bibleId);
		return task != null && task.isRunning();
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

	public void setListener(QueryBooksListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onQueryBooksTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Vector<Book> doInBackground(Void... params)
	{
		Vector<Book> books = null;

		try
		{
			books = BibleProviderUtils.queryBooks(mBibleId, mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This is null when the query threw, so the listener must accept a null result.
		return books;
	}

	@Override
	protected void onPostExecute(Vector<Book> results)
	{
		if (mListener != null)
		{
			mListener.onQueryBooksTaskFinished(results);
		}

		synchronized (QueryBooksTask.class)
		{
			if (sTaskInstances.get(mBibleId) == this)
			{
				sTaskInstances.remove(mBibleId);
			}
		}
		super.onPostExecute(results);
	}

	@Override
	protected void onCancelled(Vector<Book> results)
	{
		// A cancelled task never reaches onPostExecute; it is dropped here instead.
		synchronized (QueryBooksTask.class)
		{
			if (sTaskInstances.get(mBibleId) == this)
			{
				sTaskInstances.remove(mBibleId);
			}
		}
		super.onCancelled(results);
	}

}
