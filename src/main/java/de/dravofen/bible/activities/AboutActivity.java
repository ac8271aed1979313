/*
 * Shows the about screen. It applies the stored theme before inflating the layout, puts the app
 * name and the installed version name in the toolbar subtitle, and fills a tabbed pager from
 * AboutPagerAdapter. The toolbar's up arrow finishes the activity, which returns to whatever
 * started it.
 */
package de.dravofen.bible.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.dravofen.bible.R;
import de.dravofen.bible.adapters.AboutPagerAdapter;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // set theme
        setTheme(Settings.getThemeId(this));

        if (savedInstanceState != null) {
            // fix ClassLoader error when consuming savedInstanceState
            savedInstanceState.setClassLoader(this.getClass().getClassLoader());
        }

        // The theme is set before this call and before setContentView, so views inflated from the
        // layout pick up the stored theme rather than the manifest default.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        Toolbar toolbar = findViewById(R.id.about_activity_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // This assumes the layout holds the toolbar just installed; with it in place,
        // getSupportActionBar returns that toolbar's action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // set app version number as action bar subtitle
        PackageManager packageManager = this.getPackageManager();
        try {
            // The package name is written out here. If no package of that name is installed, the
            // exception is caught and the screen opens without a subtitle.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "de.dravofen.bible", 0);

            String actionBarSubtitle = getString(R.string.app_name)
                    + " " + packageInfo.versionName;
            actionBar.setSubtitle(actionBarSubtitle);

        } catch (PackageManager.NameNotFoundException e) {
            // After a failure the stack trace is printed and setup goes on, so the pager and tabs
            // are still built.
            e.printStackTrace();
        }

        // setup ViewPager
        ViewPager viewPager = findViewById(R.id.about_activity_viewpager);
        AboutPagerAdapter adapter = new AboutPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.about_activity_tablayout);
        // The tabs are taken from the adapter's pages, and selection stays in step with swipes in
        // both directions.
        tabLayout.setupWithViewPager(viewPager);

        // set status bar color
        ResourceUtils.setStatusBarColorDefault(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing returns to
            // the previous activity instead of building a parent task.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
