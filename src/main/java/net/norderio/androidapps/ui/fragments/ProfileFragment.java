/*
 * Hosts a user's profile for the nick in mNick as a pager of up to five pages, kept in step with a
 * ProfileBar tab strip. Which pages exist depends on the follow and medals features, read when the
 * view is created. Pages reload lazily: needsRefresh marks stale pages, a page reloads when it is
 * selected, and pageToReload defers that reload until the adapter instantiates the page. Follow
 * results update buttons and counts on the open pages, and a zoomed photo can slide over the
 * pager.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.activities.ActionsTunnelActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.utils.RC;

public class ProfileFragment extends LTMFragment implements ProfileBar.ProfileBarListener, FollowPresenter.FollowListener {

    private ProfilePagerAdapter mAdapter;
    private ViewPager mViewPager;
    private ProfileBar mProfileBar;
    private boolean followEnabled, medalsEnabled;
    private String mNick;
    /**
     * One flag per page; true means the page must reload the next time it is selected.
     */
    private boolean[] needsRefresh;
    private int currentPage = 0;
    private boolean zoomedImageShown = false;
    /**
     * Index of a page to reload as soon as the adapter instantiates it; -1 means none.
     */
    private int pageToReload = -1;
    private FollowPresenter followPresenter;
    /**
     * Last selected page for each nick, so returning to a profile reopens the same page.
     */
    private HashMap<String, Integer> lastPageMap = new HashMap<>();

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        mProfileBar = (ProfileBar) rootView.findViewById(R.id.bar);
        mProfileBar.setListener(this);
        // The feature flags are read before the adapter is built, because its page count and page
        // types depend on them.
        followEnabled = AppApplication.isFeatureActive("follow");
        medalsEnabled = AppApplication.isFeatureActive("medals");
        mProfileBar.showFollowTabs(followEnabled);
        mProfileBar.showMedalsTab(medalsEnabled);

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // Every page starts stale, so each one loads on its first selection.
        needsRefresh = new boolean[mAdapter.getCount()];
        Arrays.fill(needsRefresh, true);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With follow off, page 2 holds medals, so the bar's medals item 4 is highlighted.
                // Position 2 then selects item 4, while positions 0 and 1 select themselves.
                mProfileBar.selectItem(position == 2 && !followEnabled ? 4 : position);
                // A page that is not yet instantiated cannot reload now, so its index goes to
                // pageToReload and instantiateItem reloads it.
                if (needsRefresh[position]) {
                    if (mAdapter.getFragment(position) != null)
                        mAdapter.getFragment(position).reload();
                    else
                        pageToReload = position;
                    needsRefresh[position] = false;
                }
                // Screen names use "me" on the user's own profile and the nick otherwise, for
                // example Profile/me/posts.
                boolean me = UserDataSource.me(mNick);
                switch (position) {
                    case 0:
                        AppApplication.logScreen("Profile/" + (me ? "me" : mNick));
                        break;
                    case 1:
                        AppApplication.logScreen("Profile/" + (me ? "me" : mNick) + "/posts");
                        break;
                    case 2:
                        if (followEnabled)
                            AppApplication.logScreen("Profile/" + (me ? "me" : mNick) + "/followers");
                        else if (medalsEnabled)
                            AppApplication.logScreen("Profile/" + (me ? "me" : mNick) + "/medals");
                        break;
                    case 3:
                        AppApplication.logScreen("Profile/" + (me ? "me" : mNick) + "/following");
                        break;
                    case 4:
                        AppApplication.logScreen("Profile/" + (me ? "me" : mNick) + "/medals");
                        break;

                }
                currentPage = position;
                lastPageMap.put(mNick, position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("nick") != null)
                mNick = savedInstanceState.getString("nick");

        }
        // refreshProfile works as a one-shot flag. When it is set, page 0 reloads as soon as it is
        // instantiated, and the flag is reset so later creations do not reload again.
        Boolean refresh = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("refreshProfile", false);
        pageToReload = refresh ? 0 : -1;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("refreshProfile", false).apply();

        // The host activity must be an ActionsTunnelActivity, or this cast throws.
        followPresenter = new FollowPresenter((ActionsTunnelActivity) getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("nick", mNick);
    }

    @Override
    public void onItemClicked(int position) {
        // Tapping the posts tab while it is already shown scrolls the posts back to the top; every
        // tap then selects its page.
        if (position == 1 && currentPage == position && mAdapter.getFragment(1) != null) {
            ((ProfilePostsFragment) mAdapter.getFragment(1)).goToTop();
        }
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onFollowComplete(String nick, boolean success, int orig) {

        RC.log(Log.INFO, "ProfileFragment Follow Complete, nick: " + nick + " orig: " + orig);

        // Pages 2 and 3 are checked with instanceof because page 2 is a medals page when follow is
        // off; null means the page is not instantiated yet.
        if (mAdapter.getFragment(2) != null && mAdapter.getFragment(2) instanceof ProfileUsersFragment)
            ((ProfileUsersFragment) mAdapter.getFragment(2)).setFollowButton(nick, success);
        if (mAdapter.getFragment(3) != null && mAdapter.getFragment(3) instanceof ProfileUsersFragment)
            ((ProfileUsersFragment) mAdapter.getFragment(3)).setFollowButton(nick, success);
        // On the user's own profile, a result from the followers list or from elsewhere refreshes
        // the following list. A result from the following list only moves the following count, up
        // by 1 when success is true and down by 1 otherwise.
        if (UserDataSource.me(mNick)) {
            switch (orig) {
                case FollowPresenter.ORIG_PROFILE_FOLLOWERS:
                    if (mAdapter.getFragment(3) != null && mAdapter.getFragment(3) instanceof ProfileUsersFragment)
                        mAdapter.getFragment(3).onRefresh();
                    break;
                case FollowPresenter.ORIG_PROFILE_FOLLOWING:
                    mProfileBar.modNumFollowing(success ? 1 : -1);
                    break;
                default:
                    if (mAdapter.getFragment(3) != null && mAdapter.getFragment(3) instanceof ProfileUsersFragment)
                        mAdapter.getFragment(3).onRefresh();
                    break;
            }
        } else if (mNick.equals(nick)) {
            // Here the viewed user is the one followed. The main page's button is updated, and
            // then the followers list is refreshed if it is open, or else the bar's follower count
            // moves by one.
            if (mAdapter.getFragment(0) != null)
                ((ProfileMainFragment) mAdapter.getFragment(0)).setFollowButton(success);
            if (mAdapter.getFragment(2) != null && mAdapter.getFragment(2) instanceof ProfileUsersFragment)
                mAdapter.getFragment(2).onRefresh();
            else {
                mProfileBar.modNumFollowers(success ? 1 : -1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded only to the main page and are dropped while that page is
        // not instantiated.
        if (mAdapter.getFragment(0) != null)
            mAdapter.getFragment(0).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The avatar's permission answers go to the main page, like its activity results.
        if (mAdapter.getFragment(0) != null)
            mAdapter.getFragment(0).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds pages by position and records each instance it hands out, so the fragment can reach
     * open pages through getFragment.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        private final int pageCount = 5;
        private AbstractProfileFragment[] pageFragments = new AbstractProfileFragment[pageCount];

        ProfilePagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            AbstractProfileFragment abstractProfileFragment = null;
            switch (position) {
                case 0:
                    abstractProfileFragment = new ProfileMainFragment();
                    break;
                case 1:
                    abstractProfileFragment = new ProfilePostsFragment();
                    break;
                case 2:
                    // Position 2 is the followers list when follow is on and the medals page
                    // otherwise. Positions 3 and 4 are only reached when getCount allows them.
                    abstractProfileFragment = followEnabled ? new ProfileUsersFragment() : new ProfileMedalsFragment();
                    break;
                case 3:
                    abstractProfileFragment = new ProfileUsersFragment();
                    break;
                case 4:
                    abstractProfileFragment = new ProfileMedalsFragment();
                    break;
            }
            return abstractProfileFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem can return a page restored from saved state without calling
            // getItem, so the instance is recorded here rather than in getItem.
            AbstractProfileFragment f = (AbstractProfileFragment) super.instantiateItem(container, position);
            pageFragments[position] = f;
            pageFragments[position].setNick(mNick);
            pageFragments[position].setRetainInstance(true);

            if (position == 2 && followEnabled)
                ((ProfileUsersFragment) pageFragments[position]).setData("followers", mNick);
            else if (position == 3)
                ((ProfileUsersFragment) pageFragments[position]).setData("following", mNick);
            // A newly instantiated page is marked stale unless it is the deferred page, which
            // reloads right here and clears pageToReload.
            needsRefresh[position] = !(pageToReload == position);
            if (pageToReload == position) {
                pageFragments[position].reload();
                pageToReload = -1;
            }
            return f;
        }

        private AbstractProfileFragment getFragment(int position) {
            return pageFragments[position];
        }

        @Override
        public int getCount() {
            // Both features on give five pages. Medals off drops one and follow off drops two, so
            // follow off with medals on gives 3 pages (main, posts, medals), and both off give 2.
            int count = 5;
            if (!medalsEnabled)
                count--;
            if (!followEnabled)
                count = count - 2;
            return count;
        }
    }

    public void onBackPressed() {
        // Back first closes the zoomed photo; only a later press finishes the activity.
        if (zoomedImageShown)
            hideZoomedImage();
        else
            getActivity().finish();
    }

    public void setNick(String nick, boolean isNew) {
        mNick = nick;
        // A new nick gets a new adapter, so every page is rebuilt for that user. needsRefresh
        // keeps its length because the feature flags, and so the page count, are unchanged. This
        // needs the views from onCreateView to exist.
        if (isNew) {
            mAdapter = new ProfilePagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mAdapter);
            Arrays.fill(needsRefresh, true);
            mProfileBar.clearValues();
            mProfileBar.selectItem(0);
        }
    }

    public void onSelected() {
        // If the pager already shows the last page for this nick, onPageSelected does not fire.
        // That page is then reloaded directly, or deferred through pageToReload. A nick with no
        // entry opens on page 0.
        Arrays.fill(needsRefresh, true);
        int lastPage = lastPageMap.containsKey(mNick) ? lastPageMap.get(mNick) : 0;
        if (mViewPager.getCurrentItem() != lastPage)
            mViewPager.setCurrentItem(lastPage);
        else if (mAdapter.getFragment(lastPage) != null)
            mAdapter.getFragment(lastPage).reload();
        else
            pageToReload = lastPage;
    }

    public ProfileBar getProfileBar() {
        return mProfileBar;
    }

    public FollowPresenter getFollowPresenter() {
        return followPresenter;
    }

    public void showZoomedImage(Picture picture) {
        zoomedImageShown = true;
        // The screen width sets both the image width requested from Picasso and the slide-in
        // distance, so the overlay starts just past the right edge.
        int width = getResources().getDisplayMetrics().widthPixels;
        // The spinner shows until Picasso reports either success or failure. It is shown before
        // the load, since an image in memory reports success at once.
        rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.VISIBLE);
        picture.fillWithPicasso((ImageView) rootView.findViewById(R.id.zoomed_image), width, 0, EnumSet.noneOf(Picture.Flag.class), new Callback() {
            @Override
            public void onSuccess() {
                rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.GONE);
            }
        });
        final View imageLayout = rootView.findViewById(R.id.zoomed_image_layout);
        imageLayout.setVisibility(View.VISIBLE);
        Animation slideIn = new TranslateAnimation(width, 0, 0, 0);
        slideIn.setDuration(500);
        imageLayout.startAnimation(slideIn);
        ((LTMActivity) getActivity()).setTitle(getString(R.string.profile_photo_of, mNick));
    }

    public void hideZoomedImage() {
        zoomedImageShown = false;
        final View imageLayout = rootView.findViewById(R.id.zoomed_image_layout);
        // Slides out by the layout's own width and hides it only when the animation ends, since
        // hiding it first would make the slide invisible.
        Animation slideOut = new TranslateAnimation(0, imageLayout.getWidth(), 0, 0);
        slideOut.setDuration(500);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageLayout.startAnimation(slideOut);
        ((LTMActivity) getActivity()).setTitle("@" + mNick);
    }
}
