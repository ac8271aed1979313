/*
 * Checks the About screen under Robolectric: settles the update task the application started,
 * builds AboutActivity, and checks the toolbar subtitle and the three tab titles. It clicks each
 * tab and waits until the pager shows the expected first text, then clicks the contact address and
 * checks that the chooser wraps a send-mail intent with its recipient and subject.
 */
package de.dravofen.bible;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.dravofen.bible.activities.AboutActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionTabsAndMailsTheContact() {
        AppDriver.finishUpdate();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Bible 1.0",
                ((Toolbar) about.findViewById(R.id.about_activity_toolbar)).getSubtitle());
        TabLayout tabs = about.findViewById(R.id.about_activity_tablayout);
        assertEquals("[Legal, Bibles, Licenses]", Arrays.toString(new CharSequence[]{
                tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(),
                tabs.getTabAt(2).getText()}));

        // Each tab shows its page.
        ViewPager pager = about.findViewById(R.id.about_activity_viewpager);
        // The tab strip is the TabLayout's first child. The pager starts on page 0, so clicking 2,
        // 1, then 0 makes every click move the pager.
        ViewGroup tabViews = (ViewGroup) tabs.getChildAt(0);
        tabViews.getChildAt(2).performClick();
        // Waits instead of asserting at once, because the page change runs on the looper and a
        // page without a view yet gives null.
        AppDriver.runUntil("the licences", () -> pager.getCurrentItem() == 2
                && "Android Support Library".equals(firstText(about, 2)));
        tabViews.getChildAt(1).performClick();
        AppDriver.runUntil("the bibles", () -> pager.getCurrentItem() == 1
                && "King James Version".equals(firstText(about, 1)));
        tabViews.getChildAt(0).performClick();
        // String.valueOf turns a null text into "null", so startsWith returns false instead of
        // throwing while the page is empty.
        AppDriver.runUntil("the legal page", () -> pager.getCurrentItem() == 0
                && String.valueOf(firstText(about, 0)).startsWith("This app is offered"));

        // The contact address opens a chooser of mail apps.
        about.findViewById(R.id.about_page_fragment_legal_contact_email_tv).performClick();
        // The shadow records the intent the click started instead of launching anything.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail intent itself is nested in the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@example.org"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bible app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The first text on the page at the position, null while it has no view. */
    private static String firstText(AboutActivity about, int position) {
        // Builds the tag FragmentPagerAdapter gives a page, from the pager's view id and the
        // position.
        Fragment page = about.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.about_activity_viewpager + ":" + position);
        if (page == null || page.getView() == null) {
            return null;
        }
        // Assumes the page root's first child is a container whose first child is a TextView; any
        // other layout makes these casts throw.
        ViewGroup content = (ViewGroup) ((ViewGroup) page.getView()).getChildAt(0);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
