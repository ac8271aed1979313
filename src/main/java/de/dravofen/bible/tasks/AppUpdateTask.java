package de.dravofen.bible.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import de.dravofen.bible.interfaces.AppUpdateListener;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the bundled bible databases from the assets and carries the stored bookmarks over onto
 * the new verses. Progress is published as (state, percent); a percent outside 0 to 100 means
 * indeterminate.
 *
 * The finished task is kept until a listener has been told, so a listener that attaches after
 * the end still learns of it; isRunning is true until then.
 */
public class AppUpdateTask extends AsyncTask<Void, Integer, Void>
{
	public static final String TAG = "AppUpdateTask";
	public static final int STATE_QUERYING_BOOKMARKS = 2000;
	public static final int STATE_COPYING_DATABASES = 2001;
	public static final int STATE_UPDATING_BOOKMARKS = 2002;
	public static final int STATE_DONE = 2003;
	private static AppUpdateTask sTaskInstance;
	private Context mContext;
	private AppUpdateListener mListener;
	private int mLastKnownAppVersion;

	private AppUpdateTask(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public static synchronized AppUpdateTask getInstance(Context context)
	{
		if (sTaskInstance == null)
			sTaskInstance = new AppUpdateTask(context);

		return sTaskInstance;
	}

	public static synchronized boolean isRunning()
	{
		return sTaskInstance != null && sTaskInstance.getStatus() != Status.PENDING;
	}

	public void setLastKnownAppVersion(int lastKnownAppVersion)
	{
		mLastKnownAppVersion = lastKnownAppVersion;
	}

	/**
	 * A listener set after the task has finished is told at once.
	 */
	public void setListener(AppUpdateListener listener)
	{
		mListener = listener;

		if (mListener != null && getStatus() == Status.FINISHED)
		{
			notifyFinished();
		}
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.onAppUpdateTaskStarted();
		}

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		BibleLog.d(TAG, "updating from app version " + mLastKnownAppVersion);

		publishProgress(STATE_QUERYING_BOOKMARKS, -1);
		Vector<Verse> legacyBookmarks = new Vector<>();
		try
		{
			legacyBookmarks = BibleProviderUtils.queryBookmarkedAndHighlightedVerses(mContext,
			        false, true);
		}
		catch (Exception e)
		{
			// A legacy database without the bookmarks table has nothing to carry over.
			BibleLog.d(TAG, "no legacy bookmarks: " + e.getMessage());
		}
		Vector<Verse> storedBookmarks = BibleProviderUtils.queryBookmarkedAndHighlightedVerses(
		        mContext, false, false);

		publishProgress(STATE_COPYING_DATABASES, 0);
		try
		{
			Vector<String> fileNames = BibleProvider.getAvailableVerseDatabaseFileNames(mContext);
			fileNames.add(0, BibleProvider.FILE_NAME_BIBLES);
			for (int i = 0; i < fileNames.size(); i++)
			{
				unzipDatabase(fileNames.get(i));
				publishProgress(STATE_COPYING_DATABASES, (i + 1) * 100 / fileNames.size());
			}
		}
		catch (IOException e)
		{
			BibleLog.e(TAG, "copying the databases failed: " + e.getMessage());
		}

		int total = legacyBookmarks.size() + storedBookmarks.size();
		int done = 0;
		publishProgress(STATE_UPDATING_BOOKMARKS, total == 0 ? 100 : 0);
		for (Verse bookmark : legacyBookmarks)
		{
			BibleProviderUtils.insertBookmark(withNewVerse(bookmark), mContext);
			publishProgress(STATE_UPDATING_BOOKMARKS, ++done * 100 / total);
		}
		for (Verse bookmark : storedBookmarks)
		{
			Verse verse = withNewVerse(bookmark);
			ContentValues values = new ContentValues();
			values.put(BibleProvider.Bookmarks.VERSE_ID, verse.getId());
			values.put(BibleProvider.Bookmarks.VERSE_TEXT, verse.getText());
			mContext.getContentResolver().update(ContentUris.withAppendedId(
			        BibleProvider.Bookmarks.CONTENT_URI, verse.getBookMarkId()), values, null, null);
			publishProgress(STATE_UPDATING_BOOKMARKS, ++done * 100 / total);
		}

		BibleProvider.deleteDeprecatedDatabase(mContext);
		Settings.removeDeprecatedShowCaseSettings(mContext);
		Settings.removeAppOldShortcutRemoved(mContext);
		publishProgress(STATE_DONE, -1);

		return null;
	}

	/**
	 * Returns the bookmark moved onto its verse in the new data: new verse id and text, the
	 * bookmark's own id, labels and colour. A bookmark whose verse is not found keeps its labels,
	 * colour and text but no verse id, so it cannot mark another verse.
	 */
	private Verse withNewVerse(Verse bookmark)
	{
		Verse found = BibleProviderUtils.getVerse(mContext, bookmark.getBibleId(),
		        bookmark.getBookNumber(), bookmark.getChapterNumber(), bookmark.getNumber());
		if (found == null)
		{
			bookmark.setId(BibleProviderUtils.ID_NONE);
			return bookmark;
		}

		found.setBookMarkId(bookmark.getBookMarkId());
		found.setBibleShortName(bookmark.getBibleShortName());
		found.addCommaSeparatedLabels(bookmark.getCommaSeparatedLabels());
		found.setHighLightColor(bookmark.getHighLightColor());
		return found;
	}

	/**
	 * Writes the one entry of the asset fileName.zip over the database file fileName.
	 */
	private void unzipDatabase(String fileName) throws IOException
	{
		File target = mContext.getDatabasePath(fileName);
		target.getParentFile().mkdirs();

		InputStream in = mContext.getAssets().open(fileName + ".zip");
		ZipInputStream zip = new ZipInputStream(in);
		try
		{
			ZipEntry entry = zip.getNextEntry();
			if (entry == null)
			{
				throw new IOException("empty asset " + fileName + ".zip");
			}

			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[64 * 1024];
				int read;
				while ((read = zip.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			zip.close();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (mListener != null)
		{
			mListener.onAppUpdateTaskProgress(values[0], values[1]);
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (mListener != null)
		{
			notifyFinished();
		}
		super.onPostExecute(result);
	}

	private void notifyFinished()
	{
		synchronized (AppUpdateTask.class)
		{
			if (sTaskInstance == this)
			{
				sTaskInstance = null;
			}
		}
		mListener.onAppUpdateTaskFinished();
	}

}
