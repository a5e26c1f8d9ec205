/*
 * Overlays the search results fragment on the main screen and keeps a back history of searches in
 * a FragmentStack. Showing results slides the search view in from the right edge and pushes the
 * query. A back press pops one entry, then either shows the previous query or slides the view out.
 * The show animation hides the pager and main bar when it ends, and hiding makes them visible
 * again before sliding out. onDestroy drops every reference, so no other method may be called
 * after it.
 */
package net.norderio.androidapps.ui;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.MainBar;
import net.norderio.androidapps.ui.fragments.SearchFragment;
import net.norderio.androidapps.utils.RC;

public class FloatingFragmentsManager {

    /**
     * Stack id for search entries; FragmentStack.top() returns -1 on an empty stack, so an empty
     * stack never matches.
     */
    public static final int FRAGMENT_SEARCH = 2;

    private final int screenWidth;

    private MainActivity activity;
    private MainBar mainBar;
    private ViewPager pager;
    private FragmentStack fragmentStack;

    private SearchFragment searchFragment;

    public FloatingFragmentsManager(MainActivity activity, ViewPager pager, MainBar mainBar, FragmentStack fragmentStack) {

        this.activity = activity;
        this.mainBar = mainBar;
        this.pager = pager;
        this.fragmentStack = fragmentStack;

        // The search fragment must already exist in the activity's layout with its view created;
        // it starts hidden.
        searchFragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        searchFragment.getView().setVisibility(View.GONE);

        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    public void showSearchResults(String query, boolean addToStack) {

        // A null or empty query changes nothing, not even the action bar.
        if (query != null && !query.isEmpty()) {

            RC.log(Log.INFO, "Show search results for: " + query);
            final View searchView = searchFragment.getView();
            searchView.setVisibility(View.VISIBLE);
            searchFragment.setQuery(query);

            // Pushes only when asked and when the query differs from the search entry on top, so
            // repeating a search adds no duplicate. The short-circuit reads topExtra only when a
            // search entry is on top, never on an empty stack. restoreTopFragment passes false, so
            // showing a query again leaves the stack as it is.
            if(addToStack && (!fragmentSearchOnStackTop() || !fragmentStack.topExtra().toString().equals(query))) {

                AppApplication.logScreen("Search/" + query);

                // The slide-in plays only when search is not already on top; a new query over an
                // open search just replaces the content.
                if (fragmentStack.top() != FRAGMENT_SEARCH) {
                    searchView.bringToFront();
                    // bringToFront changes the child order, so the root view is laid out and
                    // redrawn again for the change to show.
                    activity.findViewById(R.id.root_view).requestLayout();
                    activity.findViewById(R.id.root_view).invalidate();
                    searchView.startAnimation(createShowAnimation());
                }

                fragmentStack.push(FRAGMENT_SEARCH, query);
            }

            activity.setActionBarOptions(query);
        }
    }

    public void hideSearchResults() {

        RC.log(Log.INFO, "Hide search results");

        pager.setVisibility(View.VISIBLE);
        mainBar.setVisibility(View.VISIBLE);

        final View searchView = searchFragment.getView();

        // Slides from the view's position one screen width to the right over 500 ms, then sets the
        // view to GONE.
        TranslateAnimation close = new TranslateAnimation(0, this.screenWidth, 0, 0);
        close.setDuration(500);
        close.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        searchView.startAnimation(close);
    }

    public SearchFragment getFragmentSearch() {

        return searchFragment;
    }

    public boolean fragmentSearchOnStackTop() {

        return fragmentStack.top() == FRAGMENT_SEARCH;
    }

    private void restoreTopFragment() {

        switch (fragmentStack.top()) {
            case FRAGMENT_SEARCH:
                showSearchResults((String) fragmentStack.topExtra(), false);
                break;
            default:
                activity.setActionBarOptions(null);
        }
    }

    public void closeAll() {

        hideSearchResults();
        fragmentStack.clear();
    }

    /**
     * Returns true when the back press was used by the search history, false when the caller
     * should handle it. With a stack of searches "a" then "b", the first press pops "b" and shows
     * "a" without hiding. The next press empties the stack, so the view slides out and the action
     * bar options reset with null.
     */
    public boolean onBackPressed() {

        switch (fragmentStack.top()) {
            case FRAGMENT_SEARCH:
                fragmentStack.pop();
                if(fragmentStack.top() != FRAGMENT_SEARCH) {
                    hideSearchResults();
                }
                restoreTopFragment();
                return true;
        }
        return false;
    }

    public void onDestroy() {

        this.activity = null;
        this.mainBar = null;
        this.pager = null;
        this.fragmentStack = null;
        this.searchFragment = null;
    }

    /*
     * ANIMATIONS
     */

    private Animation createShowAnimation() {

        // fillAfter keeps the view at its end position once the slide-in from the right edge is
        // done.
        TranslateAnimation show = new TranslateAnimation(this.screenWidth, 0, 0, 0);
        show.setFillEnabled(true);
        show.setFillAfter(true);
        show.setDuration(600);
        show.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                pager.setVisibility(View.GONE);
                mainBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return show;
    }
}
