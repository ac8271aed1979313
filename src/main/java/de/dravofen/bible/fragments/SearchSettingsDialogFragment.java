package de.dravofen.bible.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import de.dravofen.bible.R;
import de.dravofen.bible.interfaces.OnBooksSelectedListener;
import de.dravofen.bible.models.Book;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Dialog for choosing which books a search covers: a whole-Bible, Old Testament or New Testament
 * filter, or individual books ticked in check-boxes that are enabled only in the distinct mode.
 */
public class SearchSettingsDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "SearchSettingsDialogFragment";

    /**
     * Book numbers 1 to 39 count as Old Testament and 40 to 66 as New Testament.
     */
    public static final int LAST_BOOK_NR_OLD_TESTAMENT = 39;
    public static final int LAST_BOOK_NR_NEW_TESTAMENT = 66;
    /**
     * Filter modes start at 1000, so the default field value 0 matches none of them.
     */
    public static final int FILTER_ALL = 1000;
    public static final int FILTER_OLD_TESTAMENT = 1001;
    public static final int FILTER_NEW_TESTAMENT = 1002;
    public static final int FILTER_DISTINCT = 1003;

    /**
     * Lists are saved as a count plus one indexed entry per element. For example, three selected
     * books give SELECTED_BOOKS_COUNT = 3 and SELECTED_BOOK_0 to SELECTED_BOOK_2.
     */
    private static final String KEY_BOOKS_COUNT = "BOOKS_COUNT";
    private static final String KEY_BOOK_PREFIX = "BOOK_";
    private static final String KEY_SELECTED_BOOKS_COUNT = "SELECTED_BOOKS_COUNT";
    private static final String KEY_SELECTED_BOOK_PREFIX = "SELECTED_BOOK_";
    private static final String KEY_FILTER_MODE = "FILTER_MODE";

    /**
     * Integer constant that represents the selected filter mode.
     */
    private int mSelectedFilterMode;
    private OnBooksSelectedListener mListener;
    /**
     * A list of all books, each represented as check-box in this fragment.
     */
    private List<Book> mBooks;
    /**
     * showDialog copies the caller's list into this field, so Cancel leaves the caller's list as
     * it was.
     */
    private List<Integer> mSelectedBookNumbers = new ArrayList<>();
    /**
     * If one of the radio-buttons, other than FILTER_DISTINCT is selected,
     * the corresponding check-boxes that are used to select individual books
     * are disabled. This is done to let the user know, that the selection of
     * books will be ignored in this case. In order to do that, all those
     * check-boxes need to be remembered as CheckBox object, so that its state can
     * be changed throughout the life cycle of this fragment.
     */
    private SparseArray<CheckBox> mCheckBoxSparseArray = new SparseArray<>();


    private LinearLayout mBookContainer;

    /**
     * A convenience method that can be used to show this dialog.
     *
     * @param books               All books that the user can choose from.
     * @param selectedBookNumbers The numbers of the books that are currently selected.
     * @param listener            The listener that is notified about the selection.
     * @param fm                  The fragment manager.
     */
    public static void showDialog(List<Book> books, List<Integer> selectedBookNumbers, OnBooksSelectedListener listener, FragmentManager fm) {
        // The fields are set directly rather than through arguments. After recreation, onCreate
        // restores the books and the selection, but the listener is not saved and has to be set
        // again through setListener.
        SearchSettingsDialogFragment dialog = new SearchSettingsDialogFragment();
        dialog.mBooks = books;
        dialog.mSelectedBookNumbers = new ArrayList<>(selectedBookNumbers);
        dialog.mListener = listener;
        dialog.show(fm, TAG);
    }

    public void setListener(OnBooksSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The indexed keys must match the ones read back in onCreate.
        outState.putInt(KEY_SELECTED_BOOKS_COUNT, mSelectedBookNumbers.size());
        for (int i = 0; i < mSelectedBookNumbers.size(); i++) {
            outState.putInt(KEY_SELECTED_BOOK_PREFIX + i, mSelectedBookNumbers.get(i));
        }
        // mBooks must be non-null here.
        outState.putInt(KEY_BOOKS_COUNT, mBooks.size());
        for (int i = 0; i < mBooks.size(); i++) {
            outState.putParcelable(KEY_BOOK_PREFIX + i, mBooks.get(i));
        }

        outState.putInt(KEY_FILTER_MODE, mSelectedFilterMode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BibleLog.d(TAG, "onCreate()");

        if (savedInstanceState != null) {
            // The class loader is set before super.onCreate so the Book parcelables in this bundle
            // can be unmarshalled.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
        }

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_BOOKS_COUNT)) {
                int selectedBooksCount = savedInstanceState.getInt(KEY_SELECTED_BOOKS_COUNT);
                mSelectedBookNumbers = new ArrayList<>();
                for (int i = 0; i < selectedBooksCount; i++) {
                    mSelectedBookNumbers.add(savedInstanceState.getInt(KEY_SELECTED_BOOK_PREFIX + i));
                }
            }
            if (savedInstanceState.containsKey(KEY_BOOKS_COUNT)) {
                int booksCount = savedInstanceState.getInt(KEY_BOOKS_COUNT);
                mBooks = new Vector<>();
                for (int i = 0; i < booksCount; i++) {
                    mBooks.add(savedInstanceState.getParcelable(KEY_BOOK_PREFIX + i));
                }
            }
            // If the key is missing, getInt returns 0, which is no filter mode.
            mSelectedFilterMode = savedInstanceState.getInt(KEY_FILTER_MODE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BibleLog.d(TAG, "onCreateDialog()");

        // This is the builder used to create this dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.search_settings_dialog_fragment_title);
        builder.setIcon(R.drawable.ic_launcher_bible_small);

        // This is the root view, which will be set has content view in the dialog.
        View rootView = View.inflate(getActivity(), R.layout.search_settings_dialog_fragment, null);

        // Find all the relevant views and set up corresponding controls.
        RadioGroup rg = rootView.findViewById(R.id.search_settings_dialog_fragment_radio_group);
        rg.setOnCheckedChangeListener(this);
        mBookContainer = rootView.findViewById(R.id.search_settings_dialog_fragment_distinct_books_container);

        // Populate the linear layout that contains the set of books with check boxes.
        for (Book book : mBooks) {
            AppCompatCheckBox cb = new AppCompatCheckBox(getActivity());
            cb.setText(book.getName());
            cb.setHeight(ResourceUtils.getPixel(48, getActivity()));

            // The number is boxed on purpose: remove(bookNumber) then calls remove(Object) and
            // removes the value, whereas an int would remove by index.
            final Integer bookNumber = book.getNumber();

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Guards against duplicates when a box is set to checked while its number
                        // is already listed.
                        if (!mSelectedBookNumbers.contains(bookNumber)) {
                            mSelectedBookNumbers.add(bookNumber);
                        }
                    } else {
                        mSelectedBookNumbers.remove(bookNumber);
                    }
                }
            });
            mBookContainer.addView(cb);

            // Keyed by book number, so onDistinctSelected can match each box against
            // mSelectedBookNumbers.
            mCheckBoxSparseArray.put(bookNumber, cb);
        }

        // Check if all books are selected.
        if (isAllSelected()) {
            rg.check(R.id.search_settings_dialog_fragment_radio_button_all);
        }
        // If not, check if the old testament is selected.
        else if (isOldTestamentSelected()) {
            rg.check(R.id.search_settings_dialog_fragment_radio_button_old_testament);
        }
        // If not, check if the new testament is selected.
        else if (isNewTestamentSelected()) {
            rg.check(R.id.search_settings_dialog_fragment_radio_button_new_testament);
        }
        // Otherwise, the selection of individual books is used.
        else {
            rg.check(R.id.search_settings_dialog_fragment_radio_button_distinct);
        }

        // Set the root view and buttons.
        builder.setView(rootView);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // The listener receives the dialog's list. An empty selection is still passed
                    // on, and the toast follows.
                    mListener.onBooksSelected(mSelectedBookNumbers);
                }
                if (mSelectedBookNumbers.size() == 0) {
                    Toast.makeText(getActivity(), R.string.search_settings_dialog_fragment_no_selection_message, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        return builder.create();
    }

    private boolean isAllSelected() {
        // Requires every number from 1 to 66, whatever mBooks contains. Numbers outside that range
        // have no effect.
        for (int i = 1; i <= LAST_BOOK_NR_NEW_TESTAMENT; i++) {
            if (!mSelectedBookNumbers.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for exactly the Old Testament: all of 1 to 39 and none of 40 to 66.
     */
    private boolean isOldTestamentSelected() {
        for (int i = 1; i <= LAST_BOOK_NR_OLD_TESTAMENT; i++) {
            if (!mSelectedBookNumbers.contains(i)) {
                return false;
            }
        }
        for (int i = LAST_BOOK_NR_OLD_TESTAMENT + 1; i <= LAST_BOOK_NR_NEW_TESTAMENT; i++) {
            if (mSelectedBookNumbers.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for exactly the New Testament: none of 1 to 39 and all of 40 to 66.
     */
    private boolean isNewTestamentSelected() {
        for (int i = 1; i <= LAST_BOOK_NR_OLD_TESTAMENT; i++) {
            if (mSelectedBookNumbers.contains(i)) {
                return false;
            }
        }
        for (int i = LAST_BOOK_NR_OLD_TESTAMENT + 1; i <= LAST_BOOK_NR_NEW_TESTAMENT; i++) {
            if (!mSelectedBookNumbers.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if neither all books of the old testament nor all books of the
     * new testament are selected, i.e. the selection is a custom one.
     */
    private boolean isDistinctSelected() {
        boolean oldTestamentSelected = true;
        for (int i = 1; i <= LAST_BOOK_NR_OLD_TESTAMENT; i++) {
            if (!mSelectedBookNumbers.contains(i)) {
                oldTestamentSelected = false;
                break;
            }
        }
        // If the old testament is selected, there are no custom selections.
        if (oldTestamentSelected) {
            return false;
        }
        // If old testament is not selected completely, check if the new testament is.
        else {
            boolean newTestamentSelected = true;
            for (int i = LAST_BOOK_NR_OLD_TESTAMENT + 1; i <= LAST_BOOK_NR_NEW_TESTAMENT; i++) {
                if (!mSelectedBookNumbers.contains(i)) {
                    newTestamentSelected = false;
                    break;
                }
            }
            // If the new testament is selected, there are no custom selections.
            if (newTestamentSelected) {
                return false;
            }
            // If it is not, the selection is a custom one.
            else {
                return true;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        BibleLog.v(TAG, "onCheckedChanged()");

        // Unknown ids return early, so the exception in onFilterModeSelected cannot be reached
        // from here.
        int newFilterMode = 0;
        switch (checkedId) {

            case R.id.search_settings_dialog_fragment_radio_button_all:
                newFilterMode = FILTER_ALL;
                break;

            case R.id.search_settings_dialog_fragment_radio_button_old_testament:
                newFilterMode = FILTER_OLD_TESTAMENT;
                break;

            case R.id.search_settings_dialog_fragment_radio_button_new_testament:
                newFilterMode = FILTER_NEW_TESTAMENT;
                break;

            case R.id.search_settings_dialog_fragment_radio_button_distinct:
                newFilterMode = FILTER_DISTINCT;
                break;

            default:
                return;
        }
        onFilterModeSelected(newFilterMode);
    }

    private void onFilterModeSelected(int newFilterMode) {
        if (newFilterMode != mSelectedFilterMode) {
            switch (newFilterMode) {
                case FILTER_ALL:
                    onAllBooksSelected();
                    break;
                case FILTER_OLD_TESTAMENT:
                    onOldTestamentSelected();
                    break;
                case FILTER_NEW_TESTAMENT:
                    onNewTestamentSelected();
                    break;
                case FILTER_DISTINCT:
                    onDistinctSelected();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown filter mode supplied: " + newFilterMode);
            }
        }
    }

    private void onAllBooksSelected() {
        BibleLog.d(TAG, "onAllBooksSelected()");

        setAllCheckBoxesEnabled(false);
        mSelectedBookNumbers.clear();
        // The whole-Bible mode takes its numbers from mBooks, while the testament modes use the
        // fixed ranges.
        for (Book currentBook : mBooks) {
            mSelectedBookNumbers.add(currentBook.getNumber());
        }
    }

    private void onOldTestamentSelected() {
        BibleLog.d(TAG, "onOldTestamentSelected()");

        // Disabling the boxes leaves their checked state unchanged. The list is rebuilt
        // independently of them.
        setAllCheckBoxesEnabled(false);
        mSelectedBookNumbers.clear();
        for (int i = 1; i <= LAST_BOOK_NR_OLD_TESTAMENT; i++) {
            mSelectedBookNumbers.add(i);
        }
    }

    private void onNewTestamentSelected() {
        BibleLog.d(TAG, "onNewTestamentSelected()");

        setAllCheckBoxesEnabled(false);
        mSelectedBookNumbers.clear();
        for (int i = LAST_BOOK_NR_OLD_TESTAMENT + 1; i <= LAST_BOOK_NR_NEW_TESTAMENT; i++) {
            mSelectedBookNumbers.add(i);
        }
    }

    private void onDistinctSelected() {
        BibleLog.d(TAG, "onDistinctSelected()");

        // Only if there was a distinct selection present before, use it again.
        if (isDistinctSelected()) {
            // setChecked fires each box's listener, which adds or removes the same number, so the
            // list ends up unchanged.
            for (int i = 0; i < mCheckBoxSparseArray.size(); i++) {
                int bookNr = mCheckBoxSparseArray.keyAt(i);
                CheckBox cb = mCheckBoxSparseArray.get(bookNr);
                cb.setChecked(mSelectedBookNumbers.contains(bookNr));
            }
        } else {
            // Switching from a full-testament selection to distinct mode starts from the ticked
            // boxes, none when the dialog has just opened.
            mSelectedBookNumbers.clear();
            for (int i = 0; i < mCheckBoxSparseArray.size(); i++) {
                if (mCheckBoxSparseArray.valueAt(i).isChecked()) {
                    mSelectedBookNumbers.add(mCheckBoxSparseArray.keyAt(i));
                }
            }
        }
        setAllCheckBoxesEnabled(true);
    }

    private void setAllCheckBoxesEnabled(boolean enabled) {
        BibleLog.d(TAG, "setAllCheckBoxesEnabled(" + enabled + ")");

        for (int i = 0; i < mBookContainer.getChildCount(); i++) {
            // The cast relies on every child of the container being a CheckBox.
            CheckBox cb = (CheckBox) mBookContainer.getChildAt(i);
            cb.setEnabled(enabled);
        }
    }
}
