/*
 * Sets up the explorer screen around the fragment declared in its layout, with a toolbar title, an
 * Up arrow and a filters menu item. The fragment reports a three-valued state through
 * showFiltersButton; the activity stores it and mirrors it on the menu item whenever the menu
 * exists. A tap on that item is turned into an open or close request to the fragment. Like, vote
 * and comment-count updates arriving through ActionsTunnelActivity are passed straight to the
 * fragment. Start-up times are recorded with Firebase Performance in onCreate, onStart and
 * onResume.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;

/**
 * Hosts ExplorerFragment, which reads the optional int extra "default" (a filter option to apply
 * first). The toolbar's filters button opens and closes the fragment's filter popup, and Back and
 * Up first leave the filtered posts.
 */
public class ExplorerActivity extends ActionsTunnelActivity {

    /**
     * Taken from the layout in onCreate; every forwarding method and the Back handling go through
     * it.
     */
    private ExplorerFragment explorerFragment;

    /**
     * Null until onCreateOptionsMenu runs; until then showFiltersButton only stores the state.
     */
    private Menu menu;

    /**
     * State of the filters button: 0 no button (no posts shown), 1 filters closed, 2 filters open.
     * Kept so that a state set before the menu exists is applied in onCreateOptionsMenu.
     */
    private int filtersButtonState = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the time spent in the superclass counts towards this
        // step of the trace.
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.ExplorerActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_explorer);
        // rootView is inherited from the superclass and can only be found once setContentView has
        // set the layout.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        toolbarTextView.setText(R.string.explorer_title);

        // Enables the Up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Not retained: the fragment builds its presenter in onActivityCreated and loads only on
        // its first onResume, so a retained instance would lose its data on recreation.
        explorerFragment = (ExplorerFragment) getSupportFragmentManager().findFragmentById(R.id.explorer_fragment);

        // The screen is logged as "Navigator", not under the class name.
        AppApplication.logScreen("Navigator");
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.ExplorerActivity");
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.explorer_menu, menu);

        // Stored so that later showFiltersButton calls can reach the filters item.
        this.menu = menu;

        // Applies any state that showFiltersButton set before the menu was inflated.
        showFiltersButton(this.filtersButtonState);

        // Returning true is what lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // For the filters item, state 1 (closed) asks the fragment to open them with true; any
        // other state asks it to close them with false.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up is routed through onBackPressed, so it also leaves the filtered posts first.
            onBackPressed();
            ret = true;
        } else if (id == R.id.show_filters_action) {
            // The fragment reports the new state back through showFiltersButton.
            explorerFragment.showFilters(filtersButtonState == 1);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // goBack returns true when it has reset the filters; only false lets the activity close.
        if (!explorerFragment.getPresenter().goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * 0 hides the filters button, 1 shows it to open the filters and 2 shows it to close them.
     * Safe to call before the menu exists.
     */
    public void showFiltersButton(int state) {
        this.filtersButtonState = state;

        if (menu != null) {
            // The item is taken by position, not by id, so the order of items in explorer_menu
            // must match C.MENU_POSITION_SHOW_FILTERS.
            MenuItem item = menu.getItem(C.MENU_POSITION_SHOW_FILTERS);
            item.setVisible(state != 0);
            // Only state 2 gives the hide title; 1, and any other non-zero value, gives the show
            // title.
            item.setTitle(state == 2 ? R.string.explorer_hide_filters : R.string.explorer_show_filters);
        }
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {

    }

    // ActionsTunnel methods

    @Override
    public void updatePostCommentsCount(int postId, int count) {
        // Like the other update methods below, this only forwards to the fragment, which keeps the
        // post lists.
        explorerFragment.updatePostCommentsCount(postId, count);
    }

    @Override
    public void onFollowComplete(String nick, boolean following, int origin) {

    }

    @Override
    public void updatePostLikes(int postId, boolean liked) {
        explorerFragment.updatePostLikes(postId, liked);
    }

    @Override
    public void updatePostVoteResults(int postId, int vote, VoteResults results) {
        explorerFragment.updatePostVoteResults(postId, vote, results);
    }

    @Override
    protected void onStart() {
        // Recorded before super.onStart, matching the order used in onCreate and onResume.
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.ExplorerActivity");
        super.onStart();
    }
}
