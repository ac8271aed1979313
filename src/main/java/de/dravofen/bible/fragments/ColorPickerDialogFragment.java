/*
 * Shows an alert dialog of colour swatches, colouring each swatch from the app's solid highlight
 * colours and adding one swatch for no colour. Clicking a swatch passes its colour value to the
 * listener set through setOnColorSelectedListener and then dismisses the dialog; Cancel only
 * closes it. The listener is held only in a field, so it must be set on each instance before a
 * click happens.
 */
package de.dravofen.bible.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import de.dravofen.bible.R;
import de.dravofen.bible.interfaces.OnColorSelectedListener;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.ResourceUtils;

import java.util.ArrayList;

public class ColorPickerDialogFragment extends DialogFragment {
    /**
     * When unset, a swatch click logs an error and still dismisses the dialog.
     */
    private OnColorSelectedListener mOnColorSelectedListener;
    public static String TAG = "ColorPickerDialogFragment";

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        mOnColorSelectedListener = onColorSelectedListener;
    }

    View mBaseView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog style is resolved from the bibleAlertDialogStyle theme attribute.
        int style = ResourceUtils.getThemedResourceId(R.attr.bibleAlertDialogStyle, getActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), style);

        alertDialogBuilder.setTitle(R.string.color_picker_dialog_title);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher_bible_small);
        // Must be inflated before the setUpImageView calls below, which look up the swatches in
        // this view.
        mBaseView = View.inflate(getActivity(), R.layout.color_picker_dialog, null);

        // Indices 0 to 6 are read, so the list needs at least seven entries, and its order fixes
        // which colour lands on each swatch id.
        ArrayList<Integer> solidColors = ResourceUtils.getSolidHighlightColorsArray(getActivity());

        setUpImageView(R.id.color_picker_dialog_red, solidColors.get(0));
        setUpImageView(R.id.color_picker_dialog_deep_purple, solidColors.get(1));
        setUpImageView(R.id.color_picker_dialog_blue, solidColors.get(2));
        setUpImageView(R.id.color_picker_dialog_teal, solidColors.get(3));
        setUpImageView(R.id.color_picker_dialog_light_green, solidColors.get(4));
        setUpImageView(R.id.color_picker_dialog_yellow, solidColors.get(5));
        setUpImageView(R.id.color_picker_dialog_orange, solidColors.get(6));
        setUpImageView(R.id.color_picker_dialog_transparent, BibleProvider.Bookmarks.COLOR_NONE);

        alertDialogBuilder.setView(mBaseView);

        // set negative button: Cancel
        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do we simply let this dialog close.
                    }
                }
        );

        return alertDialogBuilder.create();
    }

    private void setUpImageView(int imageViewResId, final int solidColor) {
        ImageView imageView = mBaseView.findViewById(imageViewResId);

        // The swatch background must be a GradientDrawable or this cast fails; the no-colour
        // swatch keeps the background colour from its layout.
        GradientDrawable gradientDrawable = (GradientDrawable) imageView.getBackground();
        // 0 stands for the transparent option, which keeps its background
        if (solidColor != BibleProvider.Bookmarks.COLOR_NONE) {
            // The swatch shows the display form of the colour, but the listener below receives the
            // raw solidColor value.
            gradientDrawable.setColor(ResourceUtils.getDisplayHighlightColor(solidColor));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnColorSelectedListener != null) {
                    mOnColorSelectedListener.onColorSelected(solidColor);
                } else {
                    BibleLog.e(TAG, "OnColorSelectedListener is null");
                }
                getDialog().dismiss();
            }
        });
    }
}
