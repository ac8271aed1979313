/*
 * Asks for a new bookmark label name in a single-line text field and passes it to the listener set
 * by showDialog. The reserved name "_label_general" is refused with a toast instead. A static
 * reference keeps the last instance shown so that dismissDialog can close it.
 */
package de.dravofen.bible.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.dravofen.bible.R;
import de.dravofen.bible.interfaces.OnLabelSelectedListener;

public class BookMarksNewGroupDialogFragment extends DialogFragment
{
    private static String NEW_GROUP_DIALOG_FRAGMENT_TAG = "bookmark_new_group_dialog_fragment";
    /**
     * Replaced on every showDialog call. dismissDialog acts only on this latest instance.
     */
    private static BookMarksNewGroupDialogFragment sDialog;
    /**
     * Set only by showDialog, so an instance recreated by the system has no listener, and OK then
     * does nothing.
     */
    private OnLabelSelectedListener mListener;

    public static void showDialog(OnLabelSelectedListener listener, FragmentManager fm)
    {
        sDialog = new BookMarksNewGroupDialogFragment();
        sDialog.mListener = listener;
        sDialog.show(fm, NEW_GROUP_DIALOG_FRAGMENT_TAG);
    }

    public static void dismissDialog()
    {
        if (sDialog != null)
        {
            sDialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // set dialog title
        alert.setTitle(R.string.bookmarks_dialog_title);
        alert.setIcon(R.drawable.ic_launcher_bible_small);

        // add label name edit text
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 8 dp to pixels for the current screen. For example, at a density of 2.0 this
        // gives 16 px of padding on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        final EditText et = new EditText(getActivity());
        et.setHint(R.string.bookmarks_new_group_dialog_hint);
        et.setSingleLine();
        layout.addView(et);
        alert.setView(layout);

        // add ok
        alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Only an exact match is refused. Any other text, including an empty one, goes to
                // the listener unchanged.
                if (et.getText().toString().equals("_label_general"))
                {
                    // _label_general not allowed here!
                    Toast.makeText(getActivity(), R.string.bookmarks_group_name_reserved, Toast.LENGTH_LONG).show();
                }
                else if (mListener != null)
                {
                    mListener.onLabelSelected(et.getText().toString());
                }
            }
        });

        // add cancel
        alert.setNegativeButton(R.string.dialog_cancel, null);

        return alert.create();
    }
}
