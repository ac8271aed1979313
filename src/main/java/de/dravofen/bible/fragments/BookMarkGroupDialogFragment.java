/*
 * Shows a list dialog where the user picks an existing bookmark label or chooses to create a new
 * one. showDialog stores the listener, the caller's label Vector and the FragmentManager on a
 * fresh instance. onCreateDialog adds the "_label_general" label if it is missing and appends a
 * "new label" entry at the end. Picking a label passes its name to the listener. Picking the last
 * entry opens BookMarksNewGroupDialogFragment with the same listener. A static reference keeps the
 * last instance shown so that dismissDialog can close it.
 */
package de.dravofen.bible.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import de.dravofen.bible.R;
import de.dravofen.bible.interfaces.OnLabelSelectedListener;
import de.dravofen.bible.models.Label;

import java.util.Vector;

public class BookMarkGroupDialogFragment extends DialogFragment
{
    private static String BOOKMARK_GROUP_DIALOG_FRAGMENT_TAG = "bookmark_group_dialog_fragment";
    /**
     * Holds the most recently shown instance. Each showDialog call replaces it.
     */
    private static BookMarkGroupDialogFragment sDialog;
    /**
     * This is the caller's own Vector, so the general label added below also appears in the
     * caller's collection.
     */
    private Vector<Label> mLabels;
    private OnLabelSelectedListener mOnLabelSelectedListener;
    /**
     * Kept so the new-label dialog can be shown on the same FragmentManager.
     */
    private FragmentManager mFm;

    public static void showDialog(OnLabelSelectedListener onLabelSelectedListener, Vector<Label> existingLabels, FragmentManager fm)
    {
        sDialog = new BookMarkGroupDialogFragment();
        sDialog.mOnLabelSelectedListener = onLabelSelectedListener;
        sDialog.mLabels = existingLabels;
        sDialog.mFm = fm;
        sDialog.show(fm, BOOKMARK_GROUP_DIALOG_FRAGMENT_TAG);
    }

    public static void dismissDialog()
    {
        if (sDialog != null)
        {
            sDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its labels and listener: it closes.
        if (mLabels == null)
        {
            // Turning off the dialog before dismiss() keeps onCreateDialog from running against
            // the null label list.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // set dialog title
        alert.setTitle(R.string.bookmarks_dialog_title);
        alert.setIcon(R.drawable.ic_launcher_bible_small);

        // make sure that the "_label_general" is included in labels
        boolean containsGeneralLabel = false;
        // Names are compared exactly, so a differently cased name does not count as the general
        // label.
        for (int i=0; i<mLabels.size(); i++)
        {
            if (mLabels.get(i).getName().equals("_label_general"))
            {
                containsGeneralLabel = true;
            }
        }
        if (!containsGeneralLabel)
        {
            Label generalLabel = new Label("_label_general");
            mLabels.add(generalLabel);
        }

        // create items
        CharSequence[] items = new CharSequence[mLabels.size()+1];
        for (int i=0; i<mLabels.size(); i++)
        {
            items[i] = mLabels.get(i).getDisplayName(getActivity());
        }
        items[mLabels.size()] = getString(R.string.bookmarks_new_label);
        alert.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == mLabels.size())
                {
                    // "New Label" is chosen
                    BookMarksNewGroupDialogFragment.showDialog(mOnLabelSelectedListener, mFm);
                }
                else
                {
                    String labelName = mLabels.get(which).getName();
                    // The stored name is passed on, not the display text shown in the list.
                    mOnLabelSelectedListener.onLabelSelected(labelName);
                }
            }
        });
        return alert.create();
    }
}
