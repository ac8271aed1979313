/*
 * A Robolectric test that changes preferences in SettingsActivity and checks their effect on
 * MainActivity. openSettings and closeSettings carry out the activity round trip by hand. Main's
 * recorded start-for-result intent builds the settings activity while main is paused and stopped.
 * On leaving, the settings' result code and intent go to main between restart and resume.
 * Preference rows are found by title among the laid-out rows of the PreferenceFragmentCompat's
 * RecyclerView, and list preferences are set through the AlertDialog they open.
 */
package de.dravofen.bible;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsChangeFontScreenAndThemeOfTheScreens() {
        ActivityController<MainActivity> main = AppDriver.startApp();
        MainActivity activity = main.get();
        // This reader fragment is kept so the test can later tell that a new one has replaced it.
        Fragment reader = activity.getSupportFragmentManager().findFragmentByTag("ReaderFragment");

        ActivityController<SettingsActivity> settings = openSettings(main);
        assertEquals("Light", summary(settings.get(), "Theme"));
        assertEquals("Medium", summary(settings.get(), "Font size"));
        // "Large" is the font entry whose effect is checked below as 20sp verse text.
        choose(settings.get(), "Font size", "Large");
        assertEquals("Large", summary(settings.get(), "Font size"));
        SettingsActivity screen = settings.get();
        // The click toggles the preference; the test waits until the row's android.R.id.checkbox
        // shows it ticked.
        row(screen, "Keep screen on").performClick();
        AppDriver.runUntil("the ticked box", () -> ((Checkable) row(screen, "Keep screen on")
                .findViewById(android.R.id.checkbox)).isChecked());
        closeSettings(main, settings);

        // The reader comes back anew, its verses large, the screen kept on.
        AppDriver.runUntil("the new reader", () -> reader != activity.getSupportFragmentManager()
                .findFragmentByTag("ReaderFragment"));
        // The wait above holds until the "ReaderFragment" tag points to a new instance, so the
        // reader was rebuilt after the settings result.
        AppDriver.settleReader(activity);
        TextView verse = (TextView) ((ListView) activity.findViewById(
                R.id.reader_page_fragment_listview)).getChildAt(0);
        // 20sp converted to pixels, as for the Large font entry in the reader test.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                activity.getResources().getDisplayMetrics()), verse.getTextSize(), 0.01f);
        assertTrue(activity.findViewById(R.id.activity_reader_viewpager).getKeepScreenOn());

        // The dark theme: settings and then the main screen restart in it.
        settings = openSettings(main);
        // Choosing Dark finishes this settings screen and starts a new SettingsActivity. The test
        // builds that activity from the recorded intent to check its accent colour.
        choose(settings.get(), "Theme", "Dark");
        ShadowActivity shadowSettings = shadowOf(settings.get());
        assertTrue(settings.get().isFinishing());
        Intent again = shadowSettings.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        assertDark(Robolectric.buildActivity(SettingsActivity.class, again).setup().get());
        // After the result comes back, main finishes and starts itself again; that intent builds
        // the main screen in the dark theme.
        closeSettings(main, settings);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertDark(dark);
        AppDriver.settleReader(dark);
    }

    /** Opens settings from the drawer; the main screen goes to the background. */
    private static ActivityController<SettingsActivity> openSettings(
            ActivityController<MainActivity> main) {
        NavigationView drawer = main.get().findViewById(R.id.main_activity_navigationview);
        // The drawer item starts settings for a result, which the shadow records instead of
        // launching.
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_menu_item_settings, 0);
        ShadowActivity.IntentForResult started =
                shadowOf(main.get()).getNextStartedActivityForResult();
        // Main is paused and stopped, as when another activity covers it.
        main.pause().stop();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        // The wait holds until three preference rows are laid out: theme, font size and keep
        // screen on.
        AppDriver.runUntil("the settings", () -> list(settings.get()).getChildCount() == 3);
        return settings;
    }

    /** Leaves settings; the main screen gets their result and comes to the front again. */
    private static void closeSettings(ActivityController<MainActivity> main,
            ActivityController<SettingsActivity> settings) {
        // The result code and intent that settings set are read from its shadow and given to main
        // through receiveResult after restart and before resume. Android delivers a returning
        // result in that same order.
        ShadowActivity shadowSettings = shadowOf(settings.get());
        settings.pause().stop().destroy();
        main.restart();
        shadowOf(main.get()).receiveResult(new Intent(main.get(), SettingsActivity.class),
                shadowSettings.getResultCode(), shadowSettings.getResultIntent());
        main.resume();
    }

    private static RecyclerView list(SettingsActivity settings) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_activity_framelayout)).getListView();
    }

    /**
     * Returns the laid-out row whose android.R.id.title text equals title; no match fails the test
     * with the title in the message.
     */
    private static View row(SettingsActivity settings, String title) {
        RecyclerView list = list(settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText()
                    .toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String summary(SettingsActivity settings, String title) {
        return ((TextView) row(settings, title).findViewById(android.R.id.summary)).getText()
                .toString();
    }

    /** Taps the row, then the entry in the list dialog it opens. */
    private static void choose(SettingsActivity settings, String title, String entry) {
        // Each entry row whose text matches is clicked, and the method returns once the list
        // dialog has closed.
        row(settings, title).performClick();
        AppDriver.runUntil("the " + title + " dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppDriver.runUntil("the entries", () -> entries.getChildCount() > 0);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (entry.equals(((TextView) entries.getChildAt(i)).getText().toString())) {
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
        AppDriver.runUntil("the choice", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Resolves colorAccent from the activity's theme and compares it with color_accent_dark, the
     * dark theme's accent.
     */
    private static void assertDark(Activity activity) {
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(activity.getResources().getColor(R.color.color_accent_dark), accent.data);
    }
}
