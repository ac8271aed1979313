/*
 * Shows a list of highlighted verses, one row each with locator, bible short name, text and a
 * highlight-colour swatch, and runs a contextual action mode for picking several rows. Tapping or
 * long-pressing a row or its swatch toggles that position in a shared sparse selection map. The
 * first selection starts the action mode, the last deselection finishes it, and each change
 * rebuilds the share intent from the selected verses. The menu opens a colour picker or a label
 * dialog whose results come back here, are saved through BibleProviderUtils and end the mode. When
 * the mode is destroyed, the selection is cleared and verses whose colour is now COLOR_NONE are
 * removed from the list.
 */
package de.dravofen.bible.adapters;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.fragments.BookMarkGroupDialogFragment;
import de.dravofen.bible.fragments.ColorPickerDialogFragment;
import de.dravofen.bible.interfaces.OnColorSelectedListener;
import de.dravofen.bible.interfaces.OnHighlightedVerseDeletedListener;
import de.dravofen.bible.interfaces.OnLabelSelectedListener;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.ResourceUtils;

import java.util.Vector;

/**
 * Serves as its own action-mode callback and as the result listener for both dialogs, so the
 * selection map and the live ActionMode are fields shared by all these callbacks.
 */
public class HighlightedVersesListAdapter extends ArrayAdapter<Verse> implements ActionMode.Callback, OnLabelSelectedListener,
        OnColorSelectedListener {

    public static final String TAG = "HighlightedVersesListAdapter";
    private AppCompatActivity mAppCompatActivity;
    /**
     * Maps a list position to true while it is selected; deselected positions are deleted rather
     * than set to false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemPositions;
    /**
     * Non-null only while the contextual mode is shown; onDestroyActionMode sets it back to null,
     * and null makes a plain row tap open the reader instead of toggling.
     */
    private ActionMode mActionMode;
    /**
     * Created anew in each onCreateActionMode; while it is null, setShareIntent returns early.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Notified after a colour or label change and once for each verse dropped for having no
     * colour, so the owner can reload.
     */
    private OnHighlightedVerseDeletedListener mCallBack;

    public HighlightedVersesListAdapter(AppCompatActivity appCompatActivity, Vector<Verse> highlightedVerses, OnHighlightedVerseDeletedListener callBack) {
        super(appCompatActivity, R.layout.highlighted_verses_list_item, highlightedVerses);
        mAppCompatActivity = appCompatActivity;
        mSelectedItemPositions = new SparseBooleanArray();
        mCallBack = callBack;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every listener and the activated state below are set again on each
        // bind to match the current position.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.highlighted_verses_list_item, null);
        }

        final TextView locatorTv = convertView.findViewById(R.id.highlighted_verses_list_item_locator_tv);
        final TextView bibleTv = convertView.findViewById(R.id.highlighted_verses_list_item_bible_tv);
        final TextView textTv = convertView.findViewById(R.id.highlighted_verses_list_item_text_tv);

        final Verse verse = getItem(position);
        // draw layout items
        locatorTv.setText(verse.getLocator());
        bibleTv.setText(verse.getBibleShortName());
        textTv.setText(verse.getText());

        final ImageView colorImageButton = convertView.findViewById(R.id.highlighted_verses_list_item_color_image_button);
        //set background color of image button
        GradientDrawable bgShape = (GradientDrawable) colorImageButton.getDrawable().mutate();
        bgShape.setColor(ResourceUtils.getDisplayHighlightColor(verse.getHighLightColor()));

        // Kept so the swatch listeners toggle the activated state of the whole row, not of the
        // swatch alone.
        final View listItemView = convertView;
        colorImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BibleLog.d(TAG, "clicked on Color-ImageButton on position " + position);
                onListItemSelect(position, listItemView);
            }
        });

        colorImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BibleLog.d(TAG, "longclicked on Color-ImageButton on position " + position);
                onListItemSelect(position, listItemView);
                return true;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BibleLog.d(TAG, "clicked on list item on  position " + position);
                // While rows are being selected, a tap toggles just like a long press; otherwise
                // it opens the verse in MainActivity.
                if (mActionMode != null) {
                    onListItemSelect(position, v);
                } else {
                    // launch main activity
                    Intent readerIntent = new Intent(mAppCompatActivity, MainActivity.class);
                    readerIntent.putExtra("KEY_BIBLE_ID", verse.getBibleId());
                    // Verse numbers are 1-based and are passed as 0-based indices, e.g. book 1,
                    // chapter 3, verse 16 become 0, 2 and 15.
                    readerIntent.putExtra("KEY_BOOK_INDEX", verse.getBookNumber() - 1);
                    readerIntent.putExtra("KEY_CHAPTER_INDEX", verse.getChapterNumber() - 1);
                    readerIntent.putExtra("KEY_VERSE_INDEX", verse.getNumber() - 1);
                    // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                    // MainActivity instead of stacking a new reader on top.
                    readerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mAppCompatActivity.startActivity(readerIntent);

                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BibleLog.d(TAG, "longclicked on list item on position " + position);
                onListItemSelect(position, v);
                return true;
            }
        });

        // handle selected items color
        if (mSelectedItemPositions.get(position)) {
            convertView.setActivated(true);
        } else {
            convertView.setActivated(false);
        }

        return convertView;
    }

    private void onListItemSelect(int position, View v) {

        toggleSelection(position, v);
        boolean hasCheckedItems = getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = mAppCompatActivity.startSupportActionMode(this);
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        // The title is the count followed directly by a string resource, e.g. three selected rows
        // give "3" plus that text, with no separator added here.
        if (mActionMode != null) {
            // set action mode title
            mActionMode.setTitle(String.valueOf(getSelectedCount()) + mAppCompatActivity.getString(R.string.actionmode_selected));
        }
        setShareIntent();

    }

    /**
     * Updates the map and the row's activated state together, so the view matches the selection
     * without a full rebind.
     */
    private void toggleSelection(int position, View v) {
        if (!mSelectedItemPositions.get(position)) {
            mSelectedItemPositions.put(position, true);
            v.setActivated(true);
        } else {
            mSelectedItemPositions.delete(position);
            v.setActivated(false);
        }
    }

    private void removeSelection() {
        // A fresh map drops every position, and notifyDataSetChanged rebinds the visible rows so
        // none stays activated.
        mSelectedItemPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }


    private int getSelectedCount() {
        // Correct only because toggleSelection deletes deselected keys instead of storing false.
        return mSelectedItemPositions.size();
    }

    private void setShareIntent() {
        if (mShareActionProvider==null){
            BibleLog.w(TAG,"setShareIntent(): exiting method - mShareActionProvider == null");
            return;
        }

        Vector<Verse> selectedVerses = new Vector<>();
        // SparseBooleanArray returns its keys in ascending order, so verses are shared in list
        // order.
        for (int i = 0; i < getSelectedCount(); i++) {
            if (mSelectedItemPositions.valueAt(i)) {
                selectedVerses.add(getItem(mSelectedItemPositions.keyAt(i)));
            }
        }

        // create content for share intent
        String subject = null;
        String text = null;

        // With one verse the subject is its locator and the text is "locator: text". With two or
        // more there is no subject and each "locator: text" sits on its own line. With none both
        // stay null and the intent carries no extras.
        if (selectedVerses.size() == 1) {
            subject = selectedVerses.get(0).getLocator();
            text = selectedVerses.get(0).getLocator() + ": " + selectedVerses.get(0).getText();
        } else if (selectedVerses.size() > 1) {
            text = selectedVerses.get(0).getLocator() + ": " + selectedVerses.get(0).getText();
            for (int i = 1; i < selectedVerses.size(); i++) {
                text += "\n";
                text += selectedVerses.get(i).getLocator() + ": " + selectedVerses.get(i).getText();
            }
        }


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        mShareActionProvider.setShareIntent(shareIntent);
    }

    // ActionMode callbacks

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        ResourceUtils.setStatusBarColorActionMode(mAppCompatActivity);
        mode.getMenuInflater().inflate(R.menu.menu_highlighted_verses_contextual, menu);
        // set up the share action provider
        MenuItem shareMenuItem = menu.findItem(R.id.highlighted_verses_menu_item_contextual_share);
        mShareActionProvider = new ShareActionProvider(mAppCompatActivity);
        MenuItemCompat.setActionProvider(shareMenuItem, mShareActionProvider);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean callConsumed = true;
        switch (item.getItemId()) {
            case R.id.highlighted_verses_menu_item_contextual_colors:
                showColorPicker();
                break;


            case R.id.highlighted_verses_menu_item_contextual_labels:
                // Loads the existing label groups for the dialog to offer; the chosen label comes
                // back through onLabelSelected.
                Vector<Label> labels = BibleProviderUtils.getLabelGroups(getContext());
                BookMarkGroupDialogFragment.showDialog(this, labels, mAppCompatActivity.getSupportFragmentManager());


                break;

            default:
                // Unknown ids return false so the item is left for other handlers.
                callConsumed = false;
                break;
        }
        return callConsumed;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, including the finish() calls made after a colour or label is
        // applied.
        removeSelection();
        mActionMode = null;

        if (mAppCompatActivity instanceof MainActivity) {
            ((MainActivity) mAppCompatActivity).clearActionMode();
        }

        // check if any verse has to be removed because of the empty color
        Vector<Verse> deletedVerses = new Vector<Verse>();
        // Verses are collected first and removed afterwards, because removing inside this loop
        // would shift positions and change getCount() while indexing.
        for (int i = 0; i < getCount(); i++) {
            Verse v = getItem(i);
            if (v.getHighLightColor() == BibleProvider.Bookmarks.COLOR_NONE) {
                deletedVerses.add(v);
                mCallBack.onItemDeleted();
            }
        }

        for (Verse v : deletedVerses) {
            remove(v);
        }

        // Undoes the status bar colour set in onCreateActionMode.
        ResourceUtils.setStatusBarColorDefault(mAppCompatActivity);

    }

    private void showColorPicker() {
        ColorPickerDialogFragment dialog = new ColorPickerDialogFragment();
        dialog.setOnColorSelectedListener(this);
        dialog.show(mAppCompatActivity.getSupportFragmentManager(), ColorPickerDialogFragment.TAG);
    }


    @Override
    public void onLabelSelected(String label) {

        // An empty or null label is rejected with a message before anything else, and the action
        // mode stays open.
        if (TextUtils.isEmpty(label)) {
            Toast.makeText(mAppCompatActivity, R.string.bookmarks_group_name_empty_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mSelectedItemPositions == null || getSelectedCount() == 0) {
            return;
        }

        // get first selected item
        int firstSelectedPosition = mSelectedItemPositions.keyAt(0);

        try {
            Verse verse = getItem(firstSelectedPosition);
            // If addLabel throws for a duplicate or for a label with a comma, setBookmarks is
            // skipped, so nothing is saved, the mode stays open and a long toast gives the reason.
            verse.addLabel(label);
            BibleProviderUtils.setBookmarks(verse, mAppCompatActivity);
            // the reader holds its own copy of the verse: make it reload
            mCallBack.onItemDeleted();
            //inform user
            Toast.makeText(mAppCompatActivity, verse.getLocator()
                            + mAppCompatActivity.getText(R.string.actionmode_bookmark_added),
                    Toast.LENGTH_SHORT).show();

            // deal with the ActionMode
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } catch (Verse.DuplicateLabelException e) {
            Toast.makeText(mAppCompatActivity, R.string.bookmarks_group_name_duplicate_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Verse.IllegalLabelFormatException e) {
            Toast.makeText(mAppCompatActivity, R.string.bookmarks_group_name_contains_comma_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }


    }

    @Override
    public void onColorSelected(int color) {
        if (mSelectedItemPositions == null || getSelectedCount() == 0) {
            return;
        }

        // iterate through the selected items
        for (int i = 0; i < getSelectedCount(); i++) {
            // Every stored value is true, so each selected verse gets the new colour and is saved
            // one at a time.
            if (mSelectedItemPositions.valueAt(i)) {
                int currentVerseIndex = mSelectedItemPositions.keyAt(i);
                Verse verse = getItem(currentVerseIndex);
                verse.setHighLightColor(color);
                BibleProviderUtils.setBookmarks(verse, mAppCompatActivity);
            }

        }
        // the reader holds its own copies of the verses: make it reload
        mCallBack.onItemDeleted();

        // Finishing the mode triggers onDestroyActionMode, which removes any verse whose colour
        // was set to COLOR_NONE.
        if (mActionMode != null) {
            mActionMode.finish();
        }


    }
}
