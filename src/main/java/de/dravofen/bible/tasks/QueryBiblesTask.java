/*
 * Loads the list of bibles off the main thread and reports start and result to one
 * QueryBiblesListener. Callers get the shared task through getInstance, attach a listener with
 * setListener and then execute it. The static instance is the only state shared between callers,
 * so a screen that comes back can reattach its listener to a query already under way through
 * getExistingInstance.
 */
package de.dravofen.bible.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.QueryBiblesListener;
import de.dravofen.bible.models.Bible;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.util.Vector;

/**
 * Keeps one shared task at a time. onPostExecute or onCancelled clears it, so the next getInstance
 * builds a fresh task, because an AsyncTask can execute only once.
 */
public class QueryBiblesTask extends AsyncTask<Void, Integer, Vector<Bible>>
{
	public static final String TAG = "QueryBiblesTask";
	private static QueryBiblesTask sTaskInstance;
	private Context mContext;
	private QueryBiblesListener mListener;

	private QueryBiblesTask(Context context)
	{
		mContext = context;
	}

	/**
	 * The context is stored only when a new task is created, so a later call while a task still
	 * exists returns it unchanged, holding the first caller's context.
	 */
	public static QueryBiblesTask getInstance(Context context)
	{
		if (sTaskInstance == null)
			sTaskInstance = new QueryBiblesTask(context);

		return sTaskInstance;
	}

	public static QueryBiblesTask getExistingInstance()
	{
		return sTaskInstance;
	}

	/**
	 * Reports true only in the RUNNING state; a task created but not yet executed (PENDING) and a
	 * finished one both give false, as does no task at all.
	 */
	public static boolean isRunning()
	{
		boolean running = false;

		if (sTaskInstance != null)
		{
			if (sTaskInstance.getStatus() != Status.PENDING)
			{
				if (sTaskInstance.getStatus() == Status.RUNNING)
				{
					running = true;
				}
				else if (sTaskInstance.getStatus() == Status.FINISHED)
				{
					running = false;
				}
			}
		}

		return running;
	}

	public void setListener(QueryBiblesListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onQueryBiblesTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Vector<Bible> doInBackground(Void... params)
	{
		Vector<Bible> bibles = null;

		try
		{
			bibles = BibleProviderUtils.queryBibles(mContext, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bibles;
	}

	@Override
	protected void onPostExecute(Vector<Bible> results)
	{
		if (mListener != null)
		{
			mListener.onQueryBiblesTaskFinished(results);
		}

		sTaskInstance = null;
		super.onPostExecute(results);
	}

	@Override
	protected void onCancelled(Vector<Bible> results)
	{
		// A cancelled task never reaches onPostExecute; it is dropped here instead.
		sTaskInstance = null;
		super.onCancelled(results);
	}

}
