package de.dravofen.bible.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.QueryHighlightedVersesListener;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.util.Vector;

/**
 * Keeps one shared task at a time. onPostExecute or onCancelled clears it, so the next getInstance
 * builds a fresh task, because an AsyncTask can execute only once.
 */
public class QueryHighlightedVersesTask extends AsyncTask<Void, Integer, Vector<Verse>>
{
	public static final String TAG = "QueryHighlightedVersesTask";
	private static QueryHighlightedVersesTask sTaskInstance;
	private Context mContext;
	private QueryHighlightedVersesListener mListener;

	private QueryHighlightedVersesTask(Context context)
	{
		mContext = context;
	}

	/**
	 * The arguments are stored only on first creation. Later calls keep the earlier ones until the
	 * task finishes.
	 */
	public static QueryHighlightedVersesTask getInstance(Context context)
	{
		if (sTaskInstance == null)
			sTaskInstance = new QueryHighlightedVersesTask(context);

		return sTaskInstance;
	}

	public static QueryHighlightedVersesTask getExistingInstance(Context context)
	{
		return sTaskInstance;
	}

	public static boolean isRunning()
	{
		return sTaskInstance != null && sTaskInstance.getStatus() != Status.PENDING;
	}

	public void setListener(QueryHighlightedVersesListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onQueryHighlightedVersesTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Vector<Verse> doInBackground(Void... params)
	{
		Vector<Verse> results = null;

		try
		{
			results = BibleProviderUtils.queryBookmarkedAndHighlightedVerses(mContext, true, false);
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
			mListener.onQueryHighlightedVersesTaskFinished(results);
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
