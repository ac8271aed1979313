/*
 * Fills an action-bar spinner with an "all colors" entry followed by each solid highlight color.
 * Item 0 is the transparent color and stands for all colors. Items 1 and up are the colors from
 * ResourceUtils, and their names come from a string array indexed by position minus one. That
 * array must therefore list names in the same order and be at least as long as the color list. The
 * closed spinner shows only text, while dropdown rows also show a color swatch.
 */
package de.dravofen.bible.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import de.dravofen.bible.R;
import de.dravofen.bible.utilities.ResourceUtils;

import java.util.ArrayList;

public class ActionBarColorDropDownNavigationAdapter extends ArrayAdapter<Integer> {

    private Context mContext;

    public ActionBarColorDropDownNavigationAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);

        mContext = context;

        initItemList();
    }

    /**
     * The transparent entry must be added first, so that position 0 means all colors and position
     * k maps to solid color k-1.
     */
    private void initItemList() {
        add(mContext.getResources().getColor(android.R.color.transparent));

        ArrayList<Integer> solidColors = ResourceUtils.getSolidHighlightColorsArray(mContext);
        for(int color : solidColors) {
            add(color);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = View.inflate(getContext(), android.R.layout.simple_spinner_dropdown_item, null);
        }

        // The cast relies on simple_spinner_dropdown_item having a CheckedTextView as its root,
        // and on recycled views coming from this same layout.
        CheckedTextView tv = (CheckedTextView) convertView;
        if (position == 0) {
            tv.setText(R.string.highlighted_verses_actionbar_navigation_all_colors);
        } else {
            // For example, position 3 shows the name at index 2 of highlight_color_names, which
            // matches the third solid color.
            tv.setText(getColorName(position - 1));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = View.inflate(getContext(), R.layout.color_drop_down_list_item, null);
        }

        ImageView colorView = convertView.findViewById(R.id.color_drop_down_list_item_color_imageview);
        TextView tv = convertView.findViewById(R.id.color_drop_down_list_item_tv);

        if (position == 0) {
            colorView.setVisibility(View.GONE);
            tv.setText(R.string.highlighted_verses_actionbar_navigation_all_colors);
        } else {
            colorView.setVisibility(View.VISIBLE);
            // getItem takes the raw position because the list includes the placeholder. Only the
            // name lookup subtracts one.
            int alphaColor = ResourceUtils.getDisplayHighlightColor(getItem(position));
            // mutate() gives this swatch its own drawable state, so setting its color does not
            // tint other views built from the same drawable resource.
            GradientDrawable bgShape = (GradientDrawable) colorView.getDrawable().mutate();
            bgShape.setColor(alphaColor);

            tv.setText(getColorName(position - 1));
        }

        return convertView;
    }

    private String getColorName(int colorValueIndex) {
        // The array is reloaded from resources on every call.
        String[] colorNames = mContext.getResources().getStringArray(R.array.highlight_color_names);
        return colorNames[colorValueIndex];
    }
}
