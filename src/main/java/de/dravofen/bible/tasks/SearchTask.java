package de.dravofen.bible.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.SearchListener;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.util.List;
import java.util.Vector;

/**
 * Keeps one shared task at a time. onPostExecute or onCancelled clears it, so the next getInstance
 * builds a fresh task, because an AsyncTask can execute only once.
 */
public class SearchTask extends AsyncTask<Void, Integer, Vector<Verse>>
{
	public static final String TAG = "SearchTask";
	private static SearchTask sTaskInstance;
	private Context mContext;
	private long mBibleId;
	private String mQuery;
	private List<Integer> mBookNumbers;
	private SearchListener mListener;

	private SearchTask(Context context, long bibleId, String query, List<Integer> bookNumbers)
	{
		mContext = context;
		mBibleId = bibleId;
		mQuery = query;
		mBookNumbers = bookNumbers;
	}

	/**
	 * The arguments are stored only on first creation. Later calls keep the earlier ones until the
	 * task finishes.
	 */
	public static SearchTask getInstance(Context context, long bibleId, String query, List<Integer> bookNumbers)
	{
		if (sTaskInstance == null)
			sTaskInstance = new SearchTask(context, bibleId, query, bookNumbers);

		return sTaskInstance;
	}

	public static boolean isRunning()
	{
		return sTaskInstance != null && sTaskInstance.getStatus() != Status.PENDING;
	}

	public void setListener(SearchListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onSearchTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Vector<Verse> doInBackground(Void... params)
	{
		Vector<Verse> results = null;

		try
		{
			results = BibleProviderUtils.search(mBibleId, mBookNumbers, mQuery, mContext, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This is null when the query threw, so the listener must accept a null result.
		return results;
	}

	@Override
	protected void onPostExecute(Vector<Verse> results)
	{
		if (mListener != null)
		{
			mListener.onSearchTaskFinished(results);
		}

		sTaskInstance = null;
		super.onPostExecute(results);
	}

	@Override
	protected void onCancelled(Vector<Verse> results)
	{
		// A cancelled task never reaches onPostExecute; it is dropped here instead.
		sTaskInstance = null;
		super.onCancelled(results);
	}

}
