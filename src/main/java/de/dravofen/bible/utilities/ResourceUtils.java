/*
 * Static helpers that color the status bar, convert dp to pixels and derive highlight colors from
 * theme attributes, color resources and display density. getThemedResourceId resolves a theme
 * attribute to a resource id, which setStatusBarColorDefault then turns into a color. The two
 * highlight helpers change only the alpha channel of a color, through adjustAlpha.
 */
package de.dravofen.bible.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

import de.dravofen.bible.R;

import java.util.ArrayList;

public class ResourceUtils {
    private static final float HIGHLIGHTED_VERSES_ALPHA_TEXTBACKGROUND = 0.5f;
    private static final float HIGHLIGHTED_VERSES_ALPHA_DISPLAY = 0.75f;

    // set status bar color
    public static void setStatusBarColorDefault(Activity activity) {
        // Window.setStatusBarColor exists only from Lollipop on, so older versions keep their
        // status bar color unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int colorResId = ResourceUtils.getThemedResourceId(R.attr.colorPrimaryDark, activity);
            final int color = activity.getResources().getColor(colorResId);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void setStatusBarColorActionMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int color = activity.getResources().getColor(R.color.color_primary_dark_actionmode);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static int getPixel(int dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, cast to 5.
        return (int)(dp * scale + 0.5f);
    }

    // - returns the id of a resource attribute that has been set for the specific theme
    //   e.g. colorPrimaryDark
    public static int getThemedResourceId(int resourceId, Context context) {
        int[] attrArray = new int[] {resourceId};
        TypedArray a = context.getTheme().obtainStyledAttributes(attrArray);
        // Yields 0 when the current theme does not set the attribute to a resource reference.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static ArrayList<Integer> getSolidHighlightColorsArray(Context context) {
        final TypedArray colorValues = context.getResources().obtainTypedArray(R.array.highlight_colors);
        ArrayList<Integer> colorList = new ArrayList<Integer>();
        for (int i = 0; i < colorValues.length(); i++) {
            // An entry with no color value reads as 0.
            final int color = colorValues.getColor(i, 0);
            colorList.add(color);
        }
        colorValues.recycle();
        return colorList;
    }

    public static int getDisplayHighlightColor(int originalColor) {
        return adjustAlpha(originalColor, HIGHLIGHTED_VERSES_ALPHA_DISPLAY);
    }

    public static int getTextBackgroundHighlightColor(int originalColor) {
        return adjustAlpha(originalColor, HIGHLIGHTED_VERSES_ALPHA_TEXTBACKGROUND);
    }

    private static int adjustAlpha(int argb, float factor) {
        // Only alpha is scaled, e.g. an opaque color with alpha 255 becomes round(191.25) = 191
        // for display and round(127.5) = 128 for text background.
        int alpha = Math.round(Color.alpha(argb) * factor);
        int red = Color.red(argb);
        int green = Color.green(argb);
        int blue = Color.blue(argb);
        return Color.argb(alpha, red, green, blue);
    }
}
