/*
 * Shows two ranking lists, users and posts, as swipeable tabs in a ViewPager. One RankingPresenter
 * is created in onCreate and given to each page fragment when the adapter instantiates it, so both
 * tabs share it. It is reloaded on every resume, and its parser is cancelled on stop. An optional
 * "page" intent extra picks the starting tab. Lifecycle callbacks report timings to the Firebase
 * Performance app start trace.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.RankingFragment;
import net.norderio.androidapps.ui.presenters.RankingPresenter;

public class RankingActivity extends LTMActivity {

    /**
     * Shared by both page fragments; created in onCreate, so onResume and onStop, which always
     * follow it, can use it directly.
     */
    protected RankingPresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.RankingActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        toolbarTextView.setText(R.string.ranking_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new RankingPagerAdapter(getSupportFragmentManager()));
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_layout);
        pagerTabStrip.setTabIndicatorColorResource(R.color.color1);
        pagerTabStrip.setDrawFullUnderline(false);

        // Must exist before any page is instantiated, because instantiateItem hands it to each
        // fragment.
        presenter = new RankingPresenter();

        // Positions follow getPageTitle: for example, page=1 opens the posts tab and page=0 the
        // users tab. Without the extra the pager stays on its first page.
        if(getIntent() != null && getIntent().hasExtra("page")) {
            pager.setCurrentItem(getIntent().getIntExtra("page", 0));
        }

        AppApplication.logScreen("Ranking");
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.RankingActivity");
        super.onResume();
        // Reloads on every resume, including the first one right after onCreate.
        presenter.reload();
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {

    }

    @Override
    public void onStop() {
        // Cancelled before super.onStop, so parsing stops once the screen is no longer visible.
        presenter.cancelParser();
        super.onStop();
    }

    /**
     * A state adapter may restore a saved fragment instead of calling getItem, which is why the
     * fragment is set up in instantiateItem and not in getItem.
     */
    private class RankingPagerAdapter extends FragmentStatePagerAdapter {

        public RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new RankingFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a new fragment from getItem or one restored from saved state;
            // init runs on both, passing its position and the shared presenter.
            RankingFragment fragment = (RankingFragment) super.instantiateItem(container, position);
            fragment.init(position, presenter);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, users and posts.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is the users tab; every other position, here only 1, gets the posts
            // title.
            return getString(position == 0 ? R.string.ranking_users : R.string.ranking_posts);
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.RankingActivity");
        super.onStart();
    }
}
