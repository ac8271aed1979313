/*
 * Supplies the three pages of a tabbed about screen. Each page is a new AboutTabFragment whose
 * argument bundle carries a type code chosen by position, and each tab title is read from string
 * resources for the same position. Returning POSITION_NONE reports every existing page as no
 * longer present when the pager is told its data changed.
 */
package de.dravofen.bible.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.dravofen.bible.R;
import de.dravofen.bible.fragments.AboutTabFragment;

public class AboutPagerAdapter extends FragmentPagerAdapter {

    public static final String TAG = AboutPagerAdapter.class.getSimpleName();

    /**
     * Kept only to resolve tab titles in getPageTitle, and held for as long as the adapter lives.
     */
    private Context mContext;

    public AboutPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        mContext = context;
    }

    @Override
    public Fragment getItem(int pos) {
        AboutTabFragment fragment = new AboutTabFragment();
        Bundle args = new Bundle();

        // Positions outside 0 to 2 put no type into the bundle, so the fragment would get empty
        // arguments. getCount keeps pager positions within that range.
        switch (pos) {
            case 0: {
                args.putInt(AboutTabFragment.KEY_TYPE, AboutTabFragment.TYPE_LEGAL);
                break;
            }
            case 1: {
                args.putInt(AboutTabFragment.KEY_TYPE, AboutTabFragment.TYPE_BIBLES);
                break;
            }
            case 2: {
                args.putInt(AboutTabFragment.KEY_TYPE, AboutTabFragment.TYPE_LICENSES);
                break;
            }
        }

        fragment.setArguments(args);

        return fragment;
    }

    // return new object so instead of trying to move/replace existing
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle. Raising it without new cases would
        // give pages with no type and null titles.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // Stays null for any position outside 0 to 2.
        CharSequence title = null;
        switch(pos) {
            case 0: {
                title = mContext.getString(R.string.about_activity_tab_title_legal);
                break;
            }
            case 1: {
                title = mContext.getString(R.string.about_activity_tab_title_bibles);
                break;
            }
            case 2: {
                title = mContext.getString(R.string.about_activity_tab_title_licenses);
                break;
            }
        }

        return title;
    }
}
