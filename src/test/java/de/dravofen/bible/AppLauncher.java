package de.dravofen.bible;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.dravofen.bible.activities.MainActivity;

/**
 * Starts the app the way Android would, with Robolectric as its host: the application class of
 * the manifest, then MainActivity from a launcher intent. Not a test: it asserts nothing, prints
 * what the screen shows and saves target/app-screenshot.png. README: how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = AppDriver.startApp().get();

        // The drawer opens by itself on first use and slides while the window is drawn, as on a
        // screen; Back then closes it.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        View drawer = activity.findViewById(R.id.main_activity_navigationview);
        AppDriver.runUntil("the drawer to open", () -> {
            root.draw(new Canvas(bitmap));
            return ((DrawerLayout) drawer.getParent()).isDrawerOpen(drawer);
        });
        activity.onBackPressed();
        AppDriver.runUntil("the drawer to close", () -> {
            root.draw(new Canvas(bitmap));
            return drawer.getRight() <= 0;
        });

        Spinner bibles = activity.findViewById(R.id.main_activity_toolbar_spinner);
        ViewPager pager = activity.findViewById(R.id.activity_reader_viewpager);
        System.out.println("bible:   " + bibles.getSelectedItem());
        System.out.println("page:    " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        ListView verses = activity.findViewById(R.id.reader_page_fragment_listview);
        for (int i = 0; i < Math.min(5, verses.getChildCount()); i++) {
            View row = verses.getChildAt(i);
            CharSequence text = row instanceof TextView ? ((TextView) row).getText() : row.toString();
            System.out.println("verse:   " + text);
        }

        root.draw(new Canvas(bitmap));
        File png = new File("target/app-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
