/*
 * Robolectric test of MainActivity's navigation drawer. On first start the drawer opens by itself,
 * and back closes it without finishing the activity. Each drawer item puts up its own fragment,
 * found by tag, sets the title and checks the item. Back then returns through the earlier screens,
 * and the settings and about items start their own activities. The select, back and fragment
 * helpers wait until a tagged fragment is resumed before checking it.
 */
package de.dravofen.bible;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dravofen.bible.activities.AboutActivity;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void drawerOpensOnFirstUseClosesOnBackAndSwitchesScreens() {
        MainActivity activity = AppDriver.startApp().get();
        DrawerLayout drawer = activity.findViewById(R.id.main_activity_drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.main_activity_navigationview);
        // The drawer slides only while the window is drawn, as on a screen.
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size so each pass can draw the whole window into it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888));
        AppDriver.runUntil("the drawer to open", () -> {
            root.draw(canvas);
            return drawer.isDrawerOpen(navigation);
        });

        // This first back only closes the drawer, which is why the activity must not be finishing
        // afterwards.
        activity.onBackPressed();
        AppDriver.runUntil("the drawer to close", () -> {
            root.draw(canvas);
            return !drawer.isDrawerVisible(navigation);
        });
        assertFalse(activity.isFinishing());
        assertTrue(fragment(activity, "ReaderFragment").isResumed());

        Menu menu = navigation.getMenu();
        select(activity, R.id.nav_drawer_menu_item_highlighted_verses,
                "HighlightedVersesFragment", R.string.highlighted_verses_actionbar_title);
        select(activity, R.id.nav_drawer_menu_item_labels,
                "BookmarksFragment", R.string.bookmarks_actionbar_title);
        select(activity, R.id.nav_drawer_menu_item_search,
                "SearchFragment", R.string.search_actionbar_title);
        // The reader uses the app name as its title.
        select(activity, R.id.nav_drawer_menu_item_reader, "ReaderFragment", R.string.app_name);
        AppDriver.runUntil("the reader's verses", () -> {
            ListView verses = activity.findViewById(R.id.reader_page_fragment_listview);
            return verses != null && verses.getChildCount() > 0;
        });
        // Back brings the screens back from the plain toolbar: only the reader has a spinner.
        View spinner = activity.findViewById(R.id.main_activity_toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Back goes through the screens in reverse order of selection: from the reader to search,
        // then to bookmarks.
        back(activity, "SearchFragment");
        assertEquals(View.GONE, spinner.getVisibility());
        back(activity, "BookmarksFragment");
        assertEquals(View.GONE, spinner.getVisibility());

        // Settings is started for a result, while about is started plainly, so each is read from
        // its own recorded start.
        menu.performIdentifierAction(R.id.nav_drawer_menu_item_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_drawer_menu_item_about, 0);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a drawer item and waits for its screen to be up, checked and titled. */
    private static void select(MainActivity activity, int item, String tag, int title) {
        NavigationView navigation = activity.findViewById(R.id.main_activity_navigationview);
        navigation.getMenu().performIdentifierAction(item, 0);
        // The fragment is null until the transaction runs, so it is checked before isResumed.
        AppDriver.runUntil(tag, () -> fragment(activity, tag) != null
                && fragment(activity, tag).isResumed());
        // The title and the checked item are compared only after the fragment is resumed.
        assertEquals(activity.getString(title), activity.getTitle());
        assertTrue(navigation.getMenu().findItem(item).isChecked());
    }

    private static void back(MainActivity activity, String tag) {
        activity.onBackPressed();
        // Here the fragment is expected to exist already, since back returns to a screen shown
        // before.
        AppDriver.runUntil(tag, () -> fragment(activity, tag).isResumed());
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
