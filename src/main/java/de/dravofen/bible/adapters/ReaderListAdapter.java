/*
 * Backs a list of verses and handles multi-selection of them through a support action mode.
 * getView draws each verse in one of two ways: as a bold verse number plus its text on its stored
 * highlight color, or, once setSearchQuery has set a query, as the verse's own spannable with
 * every match shaded. A long click, or a click while the action mode is open, toggles a position
 * in mSelectedItemPositions. The first selected position starts the action mode and the last
 * deselection finishes it. The contextual menu shares the selected verses or opens color and label
 * dialogs; their callbacks save bookmarks and finish the mode, which clears the selection and
 * redraws the list.
 */
package de.dravofen.bible.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.fragments.BookMarkGroupDialogFragment;
import de.dravofen.bible.fragments.ColorPickerDialogFragment;
import de.dravofen.bible.interfaces.OnColorSelectedListener;
import de.dravofen.bible.interfaces.OnLabelSelectedListener;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.providers.BibleProvider;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderListAdapter extends ArrayAdapter<Verse> implements ActionMode.Callback, OnLabelSelectedListener, OnColorSelectedListener {

    public static final String TAG = "ReaderListAdapter";
    private AppCompatActivity mAppCompatActivity;
    private Vector<Verse> mVerses;
    /**
     * Null means reader mode; any non-null value switches getView to search highlighting and makes
     * plain clicks open the verse in MainActivity.
     */
    private String mQuery = null;
    private ActionMode mActionMode;
    /**
     * Created anew in each onCreateActionMode; while it is still null, setShareIntent does
     * nothing.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Selected positions map to true; toggleSelection deletes a position instead of storing false,
     * so size() is the selection count and every stored value is true.
     */
    private SparseBooleanArray mSelectedItemPositions;
    private String mBibleShortName;


    public ReaderListAdapter(AppCompatActivity appCompatActivity, Vector<Verse> verses, String bibleShortName) {
        super(appCompatActivity, R.layout.verse_text_view, verses);
        mAppCompatActivity = appCompatActivity;
        mVerses = verses;
        mSelectedItemPositions = new SparseBooleanArray();
        mBibleShortName = bibleShortName;

        // if a color picker dialog is on screen, dismiss it
        FragmentManager fm = mAppCompatActivity.getSupportFragmentManager();
        // The new adapter starts with no selection and no action mode, so a picker still on screen
        // would have no verses to color.
        ColorPickerDialogFragment fragment = (ColorPickerDialogFragment) fm.findFragmentByTag(ColorPickerDialogFragment.TAG);
        if (fragment != null) {
            fragment.dismiss();
        }

    }

    /**
     * Removes every brace pair together with its contents, matching non-greedily so separate pairs
     * go one by one: "a{x}b{y}c" becomes "abc" and keeps the "b". Returns null when the verse has
     * no text.
     */
    private static String getCleanedVerseText(Verse v) {
        if (v.getText() == null) {
            return null;
        } else {
            Pattern bracketsWithContentPattern = Pattern.compile("\\{.*?\\}");
            Matcher matcher = bracketsWithContentPattern.matcher(v.getText());
            return matcher.replaceAll("");
        }
    }

    public void setSearchQuery(String query) {
         mQuery = query;
     }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // set font size
        TextView verseTv = (convertView == null) ? (TextView) View.inflate(getContext(), R.layout.verse_text_view, null) :
                (TextView) convertView;

        // Scales 0, 1 and 2 map to 16, 18 and 20 sp; any other value leaves the size the view
        // already has, which for a recycled view is the size from its previous use.
        int textScale = Settings.getFontScale(getContext());
        if (textScale == 0) {
            verseTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        } else if (textScale == 1) {
            verseTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        } else if (textScale == 2) {
            verseTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }

        final Verse verse = mVerses.get(position);

        if (mQuery == null) {
            verseTv.setText(getFormattedSpannable(verse));
        } else {
            verseTv.setText(getQuerySpannable(verse));
        }

        // Listeners are reattached on every call because convertView may have been bound to
        // another position, and the captured position and verse must match this row.
        verseTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BibleLog.d(TAG, "clicked on Verse TV on  position " + position);

                // While the action mode is open a plain click toggles selection like a long click;
                // outside it, plain clicks only do something in search mode.
                if (mActionMode != null) {
                    onListItemSelect(position, v);
                } else if (mQuery != null) {
                    // search activity: start MainActivity
                    Intent readerIntent = new Intent(mAppCompatActivity, MainActivity.class);
                    readerIntent.putExtra("KEY_BIBLE_ID", verse.getBibleId());
                    // Verse numbers are one-based and the extras are zero-based indices: book 1,
                    // chapter 3, verse 16 is sent as 0, 2, 15.
                    readerIntent.putExtra("KEY_BOOK_INDEX", verse.getBookNumber() - 1);
                    readerIntent.putExtra("KEY_CHAPTER_INDEX", verse.getChapterNumber() - 1);
                    readerIntent.putExtra("KEY_VERSE_INDEX", verse.getNumber() - 1);
                    // If MainActivity already exists in the task, the activities above it are
                    // cleared so it comes to the front instead of another copy being stacked.
                    readerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mAppCompatActivity.startActivity(readerIntent);
                }
            }
        });

        verseTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BibleLog.d(TAG, "longclicked on Verse TV on position " + position);
                onListItemSelect(position, v);
                return true;
            }
        });

       // Activation has to be set both ways because a recycled view keeps the state of the row it
       // last showed.
       if (mSelectedItemPositions.get(position))  {
           verseTv.setActivated(true);
       }
        else {
           verseTv.setActivated(false);
        }

        return verseTv;
    }

    private Spannable getFormattedSpannable(Verse verse) {
        String number = String.valueOf(verse.getNumber());
        String cleanedText = getCleanedVerseText(verse);
        Spannable fullText = new SpannableString(number + " " + cleanedText);
        // Only the number characters are bold, not the following space or the text; the highlight
        // span below covers the whole string, number included.
        fullText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (verse.getHighLightColor() != BibleProvider.Bookmarks.COLOR_NONE) {
            int alphaColor = ResourceUtils.getTextBackgroundHighlightColor(verse.getHighLightColor());
            fullText.setSpan(new BackgroundColorSpan(alphaColor), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return fullText;
    }


    private Spannable getQuerySpannable(Verse verse) {
        Spannable spannableText = verse.getSpannable();
        int queryStartIndex;
        int queryEndIndex;
        // The spannable starts with the locator and one separator character before the verse text,
        // so match indices in the text are shifted by this offset: with an 8-character locator, a
        // match at text index 4 is shaded from index 13.
        int offset = verse.getLocator().length() + 1;
        // Both strings are lowercased with the same locale so matching ignores case.
        String verseText = verse.getText().toLowerCase(Locale.GERMANY);
        String query = mQuery.toLowerCase(Locale.GERMANY);
        int index = verseText.indexOf(query);
        while (index >= 0) {
            queryStartIndex = index;
            queryEndIndex = index + mQuery.length();
            spannableText.setSpan(new BackgroundColorSpan(mAppCompatActivity.getResources().getColor(R.color.search_highlight_transparent)), queryStartIndex + offset, queryEndIndex + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the end of the current match, so overlapping matches are
            // skipped: "aa" in "aaa" is shaded once.
            index = verseText.indexOf(query, index + mQuery.length());
        }
        return spannableText;
    }

    private void onListItemSelect(int position, View v) {
        toggleSelection(position, v);
        // The action mode opens on the first selected row and is finished when none is left.
        boolean hasCheckedVerseTVs = (getSelectedCount() > 0);

        if (hasCheckedVerseTVs && mActionMode == null) {
            mActionMode = mAppCompatActivity.startSupportActionMode(this);
        } else if (!hasCheckedVerseTVs && mActionMode != null) {
            mActionMode.finish();
        }

        if (mActionMode != null) {
            // The title is the count followed directly by the string resource, e.g. "3" plus its
            // text.
            mActionMode.setTitle(String.valueOf(getSelectedCount()) + mAppCompatActivity.getString(R.string.actionmode_selected));
        }

        // The share intent is rebuilt after every toggle so it always matches the current
        // selection.
        setShareIntent();
    }

    private void toggleSelection(int position, View v) {
        if (!mSelectedItemPositions.get(position)) {
            mSelectedItemPositions.put(position, true);
            v.setActivated(true);
        } else {
            mSelectedItemPositions.delete(position);
            v.setActivated(false);
        }
    }

    /**
     * Only replaces the array; rows already drawn stay activated until getView runs again, which
     * is why onDestroyActionMode calls notifyDataSetChanged afterwards.
     */
    private void removeSelection() {
        mSelectedItemPositions = new SparseBooleanArray();
    }

    private int getSelectedCount() {
        return mSelectedItemPositions.size();
    }

    /**
     * Builds a text/plain send intent from the selection in ascending position order, since
     * SparseBooleanArray keeps its keys sorted. One verse gives its locator as subject and
     * "locator: text" as body; several give one such line each, joined by newlines, with no
     * subject. With nothing selected the intent carries no extras.
     */
    private void setShareIntent() {
        if (mShareActionProvider != null) {
            String shareBody = null;
            String subject = null;
            Vector<Verse> selectedVerses = new Vector<>();
            // populate selectedVerses
            for (int i = 0; i < getSelectedCount(); i++) {
                if (mSelectedItemPositions.valueAt(i)) {
                    selectedVerses.add(getItem(mSelectedItemPositions.keyAt(i)));
                }
            }

            // generate suitable share string
            if (selectedVerses.size() == 1) {
                subject = selectedVerses.get(0).getLocator();
                shareBody = selectedVerses.get(0).getLocator() + ": " + selectedVerses.get(0).getText();
            } else if (selectedVerses.size() > 1) {
                shareBody = selectedVerses.get(0).getLocator() + ": " + selectedVerses.get(0).getText();
                for (int i = 1; i < selectedVerses.size(); i++) {
                    shareBody += "\n";
                    shareBody += selectedVerses.get(i).getLocator() + ": " + selectedVerses.get(i).getText();
                }
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            if (subject != null) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }

            if (shareBody != null) {
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            }

            mShareActionProvider.setShareIntent(shareIntent);
        }
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The status bar color set here is restored in onDestroyActionMode.
        ResourceUtils.setStatusBarColorActionMode(mAppCompatActivity);
        mode.getMenuInflater().inflate(R.menu.menu_reader_contextual, menu);

        MenuItem shareItem = menu.findItem(R.id.reader_menu_item_contextual_share);

        // set the share intent in a shareactionprovider
        mShareActionProvider = new ShareActionProvider(mAppCompatActivity);
        MenuItemCompat.setActionProvider(shareItem, mShareActionProvider);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is never changed after creation, so false reports that nothing was updated.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            // Both dialogs only collect input; this adapter is their listener, and onColorSelected
            // or onLabelSelected does the saving.
            case R.id.reader_menu_item_contextual_colors:
                ColorPickerDialogFragment dialog = new ColorPickerDialogFragment();
                dialog.setOnColorSelectedListener(this);
                dialog.show(mAppCompatActivity.getSupportFragmentManager(), ColorPickerDialogFragment.TAG);
                break;
            case R.id.reader_menu_item_contextual_labels:
                Vector<Label> labels = BibleProviderUtils.getLabelGroups(getContext());
                BookMarkGroupDialogFragment.showDialog(this, labels, mAppCompatActivity.getSupportFragmentManager());
                break;
            default:
                // Unknown items return false so they are left to other handlers.
                result = false;
        }

        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        removeSelection();
        mActionMode = null;

        // Lets MainActivity drop its own reference to the mode; other activities are skipped.
        if (mAppCompatActivity instanceof MainActivity) {
            ((MainActivity) mAppCompatActivity).clearActionMode();
        }

        ResourceUtils.setStatusBarColorDefault(mAppCompatActivity);

        // Redraws the rows so their activated state is reset and colors set by onColorSelected
        // become visible.
        notifyDataSetChanged();
    }

    @Override
    public void onLabelSelected(String label) {
        // A null or empty label only shows a message; the action mode stays open.
        if (TextUtils.isEmpty(label)) {
            Toast.makeText(mAppCompatActivity, R.string.bookmarks_group_name_empty_error, Toast.LENGTH_SHORT).show();
        } else {
            if (mSelectedItemPositions != null && getSelectedCount() != 0) {
                // now there is only ONE label possible
                int selectedPosition = mSelectedItemPositions.keyAt(0);
                try {
                    Verse verse = mVerses.get(selectedPosition);
                    // If addLabel throws for a duplicate or a label containing a comma, the steps
                    // below are skipped, nothing is saved and the mode stays open.
                    verse.addLabel(label);
                    verse.setBibleShortName(mBibleShortName);
                    BibleProviderUtils.setBookmarks(verse, mAppCompatActivity);
                    Toast.makeText(mAppCompatActivity, verse.getLocator() + mAppCompatActivity.getText(R.string.actionmode_bookmark_added), Toast.LENGTH_SHORT).show();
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
        }
    }

    /**
     * Changes background-Color of all selected verse to the given color. It will change color of every selected BibleVerse.
     *
     * @param color a solid color
     */
    @Override
    public void onColorSelected(int color) {
        // Each selected verse gets the color and is saved one by one; finishing the mode then
        // clears the selection.
        if (mSelectedItemPositions != null && getSelectedCount() != 0) {
            for (int i = 0; i < getSelectedCount(); i++) {
                if (mSelectedItemPositions.valueAt(i)) {
                    int currentVersePosition = mSelectedItemPositions.keyAt(i);
                    mVerses.get(currentVersePosition).setHighLightColor(color);
                    mVerses.get(currentVersePosition).setBibleShortName(mBibleShortName);
                    BibleProviderUtils.setBookmarks(mVerses.get(currentVersePosition), mAppCompatActivity);
                }
            }

            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
}
