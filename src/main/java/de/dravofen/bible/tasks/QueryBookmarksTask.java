package de.dravofen.bible.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.QueryBookmarksListener;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.util.Vector;

/**
 * Keeps one shared task at a time. onPostExecute or onCancelled clears it, so the next getInstance
 * builds a fresh task, because an AsyncTask can execute only once.
 */
public class QueryBookmarksTask extends AsyncTask<Void, Integer, Vector<Label>>
{
	public static final String TAG = "QueryBookmarksTask";
	private static QueryBookmarksTask sTaskInstance;
	private Context mContext;
	private QueryBookmarksListener mListener;

	private QueryBookmarksTask(Context context)
	{
		mContext = context;
	}

	/**
	 * The arguments are stored only on first creation. Later calls keep the earlier ones until the
	 * task finishes.
	 */
	public static QueryBookmarksTask getInstance(Context context)
	{
		if (sTaskInstance == null)
			sTaskInstance = new QueryBookmarksTask(context);

		return sTaskInstance;
	}

	public static QueryBookmarksTask getExistingInstance(Context context)
	{
		return sTaskInstance;
	}

	public static boolean isRunning()
	{
		return sTaskInstance != null && sTaskInstance.getStatus() != Status.PENDING;
	}

	public void setListener(QueryBookmarksListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onQueryBookmarksTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Vector<Label> doInBackground(Void... params)
	{
		Vector<Label> results = null;

		try
		{
			results = BibleProviderUtils.getLabelGroups(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This is null when the query threw, so the listener must accept a null result.
		return results;
	}

	@Override
	protected void onPostExecute(Vector<Label> results)
	{
		if (mListener != null)
		{
			mListener.onQueryBookmarksTaskFinished(results);
		}

		sTaskInstance = null;
		super.onPostExecute(results);
	}

	@Override
	protected void onCancelled(Vector<Label> results)
	{
		// A cancelled task never reaches onPostExecute; it is dropped here instead.
		sTaskInstance = null;
		super.onCancelled(results);
	}

}
