/*
 * Supplies the main screen's pages to a ViewPager. There are five pages when logged in (featured,
 * timeline, notifications, profile, more) and four when logged out, where position 2 is the
 * not-logged-in page and 3 is the more page. getItem only creates fresh fragments. instantiateItem
 * stores each fragment it hands out, sets it to retain its instance and configures its list type
 * or profile nick, so the typed getters can return the live pages.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import net.norderio.androidapps.C;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.fragments.ListFragment;
import net.norderio.androidapps.ui.fragments.MoreFragment;
import net.norderio.androidapps.ui.fragments.NoLoggedFragment;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.utils.RC;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public static final int FRAGMENT_FEATURED = 0;
    public static final int FRAGMENT_TIMELINE = 1;
    public static final int FRAGMENT_NOTIFICATIONS = 2;
    public static final int FRAGMENT_PROFILE = 3;
    public static final int FRAGMENT_MORE = 4;

    /**
     * The logged-out positions reuse the numbers 2 and 3, so which fragment sits at those indexes
     * depends on loggedIn.
     */
    public static final int FRAGMENT_NO_LOGGED = 2;
    public static final int FRAGMENT_MORE_NO_LOGGED = 3;

    /**
     * Indexed by position; an entry stays null until instantiateItem has run for that page.
     */
    private final Fragment[] fragments = new Fragment[5];
    private boolean loggedIn;

    public MainPagerAdapter(FragmentManager fm, boolean isLoggedIn) {
        super(fm);
        this.loggedIn = isLoggedIn;
    }

    @Override
    public int getCount() {
        if (loggedIn)
            return 5;
        else
            return 4;
    }

    /**
     * Both list pages start as plain ListFragments, and instantiateItem gives each its list type.
     * Positions outside the range return null.
     */
    @Override
    public Fragment getItem(int position) {
        RC.log(Log.DEBUG, "MainPagerAdapter get item pos " + position);

        if (loggedIn) {
            switch (position) {
                case FRAGMENT_FEATURED:
                    return new ListFragment();
                case FRAGMENT_TIMELINE:
                    return new ListFragment();
                case FRAGMENT_NOTIFICATIONS:
                    return new NotificationsFragment();
                case FRAGMENT_PROFILE:
                    return new ProfileFragment();
                case FRAGMENT_MORE:
                    return new MoreFragment();
                default:
                    return null;
            }

        } else {
            switch (position) {
                case FRAGMENT_FEATURED:
                    return new ListFragment();
                case FRAGMENT_TIMELINE:
                    return new ListFragment();
                case FRAGMENT_NO_LOGGED:
                    return new NoLoggedFragment();
                case FRAGMENT_MORE_NO_LOGGED:
                    return new MoreFragment();
                default:
                    return null;
            }

        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RC.log(Log.DEBUG, "MainPagerAdapter initialize item pos " + position);

        // Type and nick are applied here rather than in getItem, so they also reach a fragment
        // that super returns without calling getItem.
        Fragment frg = (Fragment) super.instantiateItem(container, position);
        fragments[position] = frg;
        fragments[position].setRetainInstance(true);

        if (position == FRAGMENT_FEATURED)
            ((ListFragment) fragments[FRAGMENT_FEATURED]).setType(C.LIST_FEATURED);
        if (position == FRAGMENT_TIMELINE)
            ((ListFragment) fragments[FRAGMENT_TIMELINE]).setType(C.LIST_TIMELINE);

        // The loggedIn check matters because when logged out, index 3 holds a MoreFragment, which
        // the ProfileFragment cast would reject.
        if (position == FRAGMENT_PROFILE && loggedIn) {
            ((ProfileFragment) fragments[FRAGMENT_PROFILE]).setNick(UserDataSource.readNick(), false);
        }

        return frg;
    }

    public ListFragment getFragmentFeatured() {
        return (ListFragment) fragments[FRAGMENT_FEATURED];
    }

    public ListFragment getFragmentTimeline() {
        return (ListFragment) fragments[FRAGMENT_TIMELINE];
    }

    /**
     * Returns null when logged out, because index 3 then holds another page. It also returns null
     * before the profile page has been instantiated.
     */
    public ProfileFragment getFragmentProfile() {
        if (!loggedIn)
            return null;

        return (ProfileFragment) fragments[FRAGMENT_PROFILE];
    }

    public NotificationsFragment getFragmentNotifications() {
        if (!loggedIn)
            return null;

        return (NotificationsFragment) fragments[FRAGMENT_NOTIFICATIONS];
    }
}
