/*
 * Hosts SettingsFragment under a toolbar, themed from stored settings. On Lollipop and later it
 * colors the status bar with the theme's dark primary color. The stored theme is applied both by
 * setTheme and by onApplyThemeResource, which overlays it on whatever theme resource the framework
 * applies.
 */
package de.dravofen.bible.activities;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.dravofen.bible.R;
import de.dravofen.bible.fragments.SettingsFragment;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // set theme
        setTheme(Settings.getThemeId(this));

        if (savedInstanceState != null) {
            // fix ClassLoader error when consuming savedInstanceState
            savedInstanceState.setClassLoader(this.getClass().getClassLoader());
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorId = ResourceUtils.getThemedResourceId(R.attr.colorPrimaryDark, this);
            getWindow().setStatusBarColor(getResources().getColor(colorId));
        }

        Toolbar toolbar = findViewById(R.id.settings_activity_toolbar);
        setSupportActionBar(toolbar);

        // This also runs on recreation, so a restored SettingsFragment is swapped for a new
        // instance.
        getSupportFragmentManager().beginTransaction()
                .replace(
                        R.id.settings_activity_framelayout,
                        new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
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

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        theme.applyStyle(Settings.getThemeId(this), true);
    }
}
