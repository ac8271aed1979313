package de.dravofen.bible.utilities;

import android.util.Log;

/**
 * Writes the app's log messages to android.util.Log.
 */
public class BibleLog
{
	private static int sInstanceCount = 0;

	/**
	 * Appends a running number to the tag, so that log lines of several instances of one class
	 * can be told apart.
	 */
	public synchronized static String getInstanceSpecificLogTag(String tag)
	{
		sInstanceCount++;
		return tag + "#" + sInstanceCount;
	}

	public static void v(String tag, String message)
	{
		Log.v(tag, message);
	}

	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void i(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void w(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
