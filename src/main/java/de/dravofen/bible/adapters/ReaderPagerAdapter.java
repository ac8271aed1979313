/*
 * Supplies a view pager with one ReaderPageFragment per chapter of a single book, creating pages
 * on demand with one-based chapter numbers. A verse selection set through setSelectedVerse is
 * handed only to the page at its chapter index. Because getItemPosition always reports
 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild its pages, so a changed selection
 * reaches them. Live fragments are tracked by position between instantiateItem and destroyItem so
 * callers can look them up.
 */
package de.dravofen.bible.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import de.dravofen.bible.fragments.ReaderPageFragment;
import de.dravofen.bible.utilities.BibleLog;

import java.lang.reflect.Field;

public class ReaderPagerAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = "ReaderPagerAdapter";
    private long mBibleId;
    private String mBookName;
    private int mBookNumber;
    /**
     * A value of -1 in either index means no verse is marked, so getItem applies no selection.
     */
    private int mChapterIndex = -1;
    private int mVerseIndex = -1;
    private int mSize;
    private SparseArray<Fragment> mRegisteredFragments;
    private String mBibleShortName;

    public ReaderPagerAdapter(FragmentManager fm, long bibleId, String bibleShortName, String bookName, int bookNr, int size) {
        super(fm);
        mRegisteredFragments = new SparseArray<>();
        mBibleId = bibleId;
        mBookName = bookName;
        mBookNumber = bookNr;
        mSize = size;
        mBibleShortName = bibleShortName;

    }

    public void setSelectedVerse(int chapterIndex, int verseIndex) {
        BibleLog.i(TAG, "setting selected verse for chapter-index " + chapterIndex + " verseindex: " + verseIndex);
        this.mChapterIndex = chapterIndex;
        this.mVerseIndex = verseIndex;
    }

    /**
     * Leaves mVerseIndex unchanged, so the stored verse index then applies to the page at the new
     * chapter index.
     */
    public void setChapterIndex(int chapterIndex) {
        this.mChapterIndex = chapterIndex;
    }

    public long getBibleId() {
        return mBibleId;
    }

    public int getBookNumber() {
        return mBookNumber;
    }

    public int getSelectedVerseIndexOnCurrentItem() {
        return this.mVerseIndex;
    }

    @Override
    public Fragment getItem(int pos) {
        ReaderPageFragment fragment = new ReaderPageFragment();
        // Pager positions are zero-based and chapter numbers one-based: position 0 loads chapter
        // 1.
        fragment.init(mBibleId, mBibleShortName, mBookNumber, pos + 1);
        if (mChapterIndex == pos && mVerseIndex > -1) {
            fragment.setSelectedVerse(mVerseIndex);
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // Titles use one-based numbers, e.g. position 2 gives the book name followed by " 3".
        return mBookName + " " + (pos + 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        // Reads the fragment's saved-state bundle by reflection and sets the Fragment class loader
        // on it so the restored state can be unparceled; if the field cannot be read, only a
        // warning is logged.
        try {
            Field savedStateField = Fragment.class.getDeclaredField("mSavedFragmentState");
            savedStateField.setAccessible(true);
            Bundle savedState = (Bundle) savedStateField.get(fragment);
            if (savedState != null) {
                savedState.setClassLoader(Fragment.class.getClassLoader());
            }
        } catch (Exception e) {
            BibleLog.w(TAG , "Could not get mSavedFragmentState field: " + e);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps the map limited to the fragments the pager currently holds.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }

    public int getAllRegisteredFragmentsCount() {
        return mRegisteredFragments.size();
    }

    @Override
    public void notifyDataSetChanged() {
        BibleLog.d(TAG, "notifyDataSetChanged()");
        super.notifyDataSetChanged();
    }
}
