/*
 * Static accessors over the default SharedPreferences for the reader position (bible id, book,
 * chapter, verse), theme, font scale, keep-screen-on, the last known app version and a navigation
 * drawer flag, plus removal of obsolete keys. Each save opens a fresh editor and calls commit(),
 * which writes synchronously before returning. Theme and font scale are stored as strings holding
 * integer indices; the getters parse them and either pick a style or index a string array from
 * resources. Many methods return a fixed fallback or do nothing when the context is null, but the
 * theme, font and screen getters have no such check.
 */
package de.dravofen.bible.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dravofen.bible.R;

public class Settings {
    public static final String TAG = "Settings";
    private static final String KEY_THEME = "pref_key_theme";
    private static final String KEY_FONT_SCALE = "pref_key_font_scale";
    private static final String KEY_KEEP_SCREEN_ON = "pref_key_keep_screen_on";
    private static final String KEY_BIBLE_ID = "pref_key_bible_id";
    private static final String KEY_BOOK_INDEX = "pref_key_book_index";
    private static final String KEY_CHAPTER_INDEX = "pref_key_chapter_index";
    private static final String KEY_VERSE_INDEX = "pref_key_verse_index";
    private static final String KEY_LAST_KNOWN_APP_VERSION = "pref_key_last_known_app_version";
    private static final String KEY_NAVIGATION_DRAWER_ACKNOWLEDGED = "pref_key_nav_drawer_acknowledged";

    /**
     * Only removeAppOldShortcutRemoved uses this key, and it only deletes the stored value; no
     * method here writes it.
     */
    private static final String KEY_APP_OLD_SHORTCUT_REMOVED = "pref_key_app_old_shortcut_removed";

    /*
     * The showcase settings are deprecated; their stored values are removed via
     * removeDeprecatedShowCaseSettings().
     */
    private static final String KEY_SHOW_CASE_ACKNOWLEDGED_PREFIX = "pref_key_show_case_acknowledged_";

    /**
     * These values are the suffixes appended to KEY_SHOW_CASE_ACKNOWLEDGED_PREFIX to form the old
     * per-showcase keys.
     */
    @Deprecated
    public static int SHOWCASE_READER_ACTION_ITEM_OPEN = 0;
    @Deprecated
    public static int SHOWCASE_READER_PAGER_SWIPE = 1;

    public static boolean isKeepScreenOnEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(KEY_KEEP_SCREEN_ON, false);
    }

    public static int getFontScale(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String scaleString = settings.getString(KEY_FONT_SCALE, "1");
        // Integer.valueOf throws NumberFormatException if the stored string is not an integer.
        return Integer.valueOf(scaleString);
    }

    public static String getFontScaleDescription(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int scale = Integer.valueOf(settings.getString(KEY_FONT_SCALE, "1"));
        // The parsed scale is used directly as an index into font_scale_strings, so it must lie
        // within that array's bounds; the default "1" selects the second entry.
        return context.getResources().getStringArray(R.array.font_scale_strings)[scale];
    }

    public static int getThemeId(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String themeString = settings.getString(KEY_THEME, "0");
        int theme = Integer.valueOf(themeString);
        int themeId;
        // Only 0 selects the light theme; every other stored number selects the dark theme.
        if (theme == 0) {
            themeId = R.style.Bible_Theme_Light;
        } else {
            themeId = R.style.Bible_Theme_Dark;
        }
        return themeId;
    }

    public static String getThemeDescription(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int theme = Integer.valueOf(settings.getString(KEY_THEME, "0"));
        // Unlike getThemeId, the stored number indexes theme_strings directly, so it must be a
        // valid index into that array.
        return context.getResources().getStringArray(R.array.theme_strings)[theme];
    }

    public static boolean isNavigationDrawerAcknowledged(Context context) {
        if (context == null) {
            // With no context the drawer is reported as already acknowledged, without reading
            // preferences.
            return true;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(KEY_NAVIGATION_DRAWER_ACKNOWLEDGED, false);
    }

    public static void saveNavigationDrawerAcknowledged(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_NAVIGATION_DRAWER_ACKNOWLEDGED, true);
        // The boolean that commit() returns is not checked.
        editor.commit();
    }

    public static long getBibleId(Context context) {
        if (context == null) {
            // With no context ID_NONE is returned; with a context, an unset key falls back to the
            // default_bible_id integer resource.
            return BibleProviderUtils.ID_NONE;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong(KEY_BIBLE_ID, context.getResources().getInteger(R.integer.default_bible_id));
    }

    public static void saveBibleId(long bibleId, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(KEY_BIBLE_ID, bibleId);
        editor.commit();
    }

    public static int getBookIndex(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Both an unset key and a null context give book index 0.
            return sharedPref.getInt(KEY_BOOK_INDEX, 0);
        } else {
            return 0;
        }
    }

    public static void saveBookIndex(int bookIndex, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_BOOK_INDEX, bookIndex);
        editor.commit();
    }

    public static int getChapterIndex(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt(KEY_CHAPTER_INDEX, 0);
        } else {
            return 0;
        }
    }

    public static void saveChapterIndex(int chapterIndex, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_CHAPTER_INDEX, chapterIndex);
        editor.commit();
    }

    public static int getVerseIndex(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset key yields -1 here, whereas a null context yields 0.
        return sharedPref.getInt(KEY_VERSE_INDEX, -1);
    }

    public static void saveVerseIndex(int verseIndex, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_VERSE_INDEX, verseIndex);
        editor.commit();
    }

    public static int getLastKnownAppVersion(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 comes back both when no version has been saved and when the context is null.
            return sharedPref.getInt(KEY_LAST_KNOWN_APP_VERSION, -1);
        } else {
            return -1;
        }
    }

    public static void saveLastKnownAppVersion(Context context, int lastKnownAppVersion) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LAST_KNOWN_APP_VERSION, lastKnownAppVersion);
        editor.commit();
    }

    public static void removeDeprecatedShowCaseSettings(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // The keys are built as prefix plus index, e.g. the prefix followed by "0" and by "1", and
        // both removals go out in one commit; removing a key that is absent changes nothing.
        editor.remove(KEY_SHOW_CASE_ACKNOWLEDGED_PREFIX + String.valueOf(Settings.SHOWCASE_READER_ACTION_ITEM_OPEN));
        editor.remove(KEY_SHOW_CASE_ACKNOWLEDGED_PREFIX + String.valueOf(Settings.SHOWCASE_READER_PAGER_SWIPE));
        editor.commit();
    }

    public static void removeAppOldShortcutRemoved(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KEY_APP_OLD_SHORTCUT_REMOVED);
        editor.commit();
    }
}
