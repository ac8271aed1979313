/*
 * Loads the preference screen from R.xml.preferences, keeps the theme and font-scale summaries
 * current, and reports changes to the hosting activity through result codes. The change listener
 * is registered in onResume and removed in onPause, so changes are handled only while the fragment
 * is resumed. A theme change finishes the activity and starts SettingsActivity again so the screen
 * redraws in the new theme, while a font-scale change only sets the result.
 */
package de.dravofen.bible.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.SettingsActivity;
import de.dravofen.bible.utilities.Settings;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys must match the keys in R.xml.preferences, since they are used both for
     * findPreference and for matching changed keys.
     */
    public static final String KEY_FONT_SCALE_PREFERENCE = "pref_key_font_scale";
    public static final String KEY_THEME_PREFERENCE = "pref_key_theme";
    /**
     * Result codes passed to setResult so the caller can tell which setting changed.
     */
    public static final int RESULT_THEME_CHANGED = 1000;
    public static final int RESULT_FONT_SIZE_CHANGED = 1001;

    ListPreference mFontScaleListPreference;
    ListPreference mThemeListPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set default values for this preference
        PreferenceManager.setDefaultValues(getActivity().getBaseContext(), R.xml.preferences, false);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Save references to the list- preferences.
        mFontScaleListPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_FONT_SCALE_PREFERENCE);
        // The casts require both keys to belong to ListPreference entries in the XML.
        mThemeListPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_THEME_PREFERENCE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Summaries are refreshed on every resume, not only on creation, so they match the stored
        // values after returning to this screen.
        mThemeListPreference.setSummary(Settings.getThemeDescription(getActivity()));
        mFontScaleListPreference.setSummary(Settings.getFontScaleDescription(getActivity()));

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity activity = getActivity();
        // The callback can arrive after the fragment has lost its activity, and then the change is
        // ignored.
        if (activity != null) {
            if (key.equals(KEY_THEME_PREFERENCE)) {
                activity.getApplication().setTheme(Settings.getThemeId(activity));
                mThemeListPreference.setSummary(Settings.getThemeDescription(activity));
                // The result is set before finish so the caller still receives it.
                activity.setResult(RESULT_THEME_CHANGED);
                activity.finish();
                Intent intent = new Intent(activity, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (key.equals(KEY_FONT_SCALE_PREFERENCE)) {
                mFontScaleListPreference.setSummary(Settings.getFontScaleDescription(activity));
                // Font scale needs no restart here, so only the result is set.
                activity.setResult(RESULT_FONT_SIZE_CHANGED);
            }
        }
    }
}
