/*
 * Runs once per process start: it compares the app version stored in Settings with the installed
 * package's version code and, when the installed one is higher, starts AppUpdateTask with the old
 * version and stores the new one. On low memory it asks both query tasks to release all their
 * instances.
 */
package de.dravofen.bible.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.dravofen.bible.tasks.AppUpdateTask;
import de.dravofen.bible.tasks.QueryBooksTask;
import de.dravofen.bible.tasks.QueryChapterTask;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.Settings;

public class BibleApplication extends Application
{
    public static final String TAG = "BibleApplication";

    @Override
    public void onCreate()
    {
        BibleLog.v(TAG, "BibleApplication - onCreate()");
        int lastKnownAppVersion = Settings.getLastKnownAppVersion(this);

	    // run the update task if the app version has increased
	    try
	    {
            // The package is looked up by a fixed name; if that lookup throws, nothing is saved
            // and the check repeats on the next launch.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("de.dravofen.bible", 0);
            int currentAppVersion = packageInfo.versionCode;
            if (lastKnownAppVersion < currentAppVersion)
            {
                BibleLog.d(TAG, "upgrading");
                // A task that is already running is not started again, but the new version is
                // still saved below.
                if (!AppUpdateTask.isRunning())
                {
                    BibleLog.d(TAG, "executing task now");
                    AppUpdateTask appUpdateTask = AppUpdateTask.getInstance(this);
                    // The task is given the previous version before execute() so it can tell what
                    // to upgrade from.
                    appUpdateTask.setLastKnownAppVersion(lastKnownAppVersion);
                    appUpdateTask.execute();
                }

                // persist app version
                Settings.saveLastKnownAppVersion(this, currentAppVersion);
            }
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
		    e.printStackTrace();
	    }
        super.onCreate();
    }

    @Override
	public void onLowMemory()
    {
        BibleLog.w(TAG, "BibleApplication - onLowMemory()");

        // Both query tasks are released here, before the framework's own low-memory handling.
        QueryChapterTask.releaseAllInstances();
        QueryBooksTask.releaseAllInstances();

        super.onLowMemory();
    }
}
