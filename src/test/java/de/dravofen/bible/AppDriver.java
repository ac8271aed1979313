package de.dravofen.bible;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.interfaces.AppUpdateListener;
import de.dravofen.bible.tasks.AppUpdateTask;
import de.dravofen.bible.tasks.QueryBiblesTask;
import de.dravofen.bible.tasks.QueryBooksTask;
import de.dravofen.bible.tasks.QueryChapterTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper while the app's AsyncTasks work on their own threads.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Runs the main looper, its clock moving on so that animations end, until the condition
     * holds; fails after 60 seconds.
     */
    public static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * For tests that show no screen: waits for the update task that the application started and
     * takes its end as the update screen would, so that no finished task is left behind for the
     * next test's application (it would then skip its own update).
     */
    public static void finishUpdate() {
        if (!AppUpdateTask.isRunning()) {
            return;
        }
        AppUpdateTask task = AppUpdateTask.getInstance(RuntimeEnvironment.getApplication());
        runUntil("the update", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        task.setListener(new AppUpdateListener() {
            @Override
            public void onAppUpdateTaskStarted() {
            }

            @Override
            public void onAppUpdateTaskFinished() {
            }

            @Override
            public void onAppUpdateTaskProgress(int state, int percent) {
            }
        });
    }

    /**
     * Starts MainActivity from the launcher intent, as Android does on first start: waits for
     * the update screen's Done button, presses it and waits until the reader shows verses.
     */
    public static ActivityController<MainActivity> startApp() {
        // Queries an earlier test left unfinished stay cached as running; they would stall this one.
        QueryChapterTask.releaseAllInstances();
        QueryBooksTask.releaseAllInstances();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        View done = activity.findViewById(R.id.app_update_fragment_btn_done);
        runUntil("the update", () -> !AppUpdateTask.isRunning() && done.isEnabled());
        done.performClick();
        runUntil("the reader", () -> {
            ListView verses = activity.findViewById(R.id.reader_page_fragment_listview);
            return verses != null && verses.getVisibility() == View.VISIBLE
                    && verses.getChildCount() > 0;
        });
        return controller;
    }

    /** The intent that Android starts the app with from the launcher. */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.dravofen.bible");
    }

    /**
     * Returns the first view of the given type in the tree under root (root included), depth
     * first, or null.
     */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs until every chapter page the reader holds shows its verses. The reader's query tasks
     * keep static instances, cleared only when their result arrives on the main looper; one still
     * pending when a test ends outlives it and leaves a later reader waiting.
     */
    public static void settleReader(Activity activity) {
        runUntil("the reader's pages", () -> {
            ViewGroup pager = activity.findViewById(R.id.activity_reader_viewpager);
            if (pager == null || QueryBiblesTask.getExistingInstance() != null) {
                return false;
            }
            int pages = 0;
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView verses = pager.getChildAt(i).findViewById(R.id.reader_page_fragment_listview);
                if (verses != null && (verses.getVisibility() != View.VISIBLE
                        || verses.getChildCount() == 0)) {
                    return false;
                }
                pages += verses == null ? 0 : 1;
            }
            return pages > 0;
        });
    }
}
