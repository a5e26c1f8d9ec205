/*
 * Shows saved posts grouped in folders, behind the "saved_posts" feature flag and a login check;
 * SavedPostsFragment and its presenter handle folder navigation. A "folderId" intent extra opens
 * that folder on the next resume and is then removed. Back, from both the system button and the
 * toolbar up button, first goes to the presenter's goRoot and leaves the screen only when that
 * returns false. The edit item's visibility is stored in editButtonVisible, so it applies whether
 * or not the menu exists yet.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;

public class SavedPostsActivity extends LTMActivity {

    /**
     * Null until onCreateOptionsMenu runs; showEditButton checks for this before touching it.
     */
    private Menu menu;
    /**
     * Keeps the requested visibility so a call made before the menu exists takes effect once it is
     * created.
     */
    private boolean editButtonVisible = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.SavedPostsActivity");
        super.onCreate(savedInstanceState);

        if (!AppApplication.isFeatureActive("saved_posts")) {
            finish();
        }

        if (!checkIfNeedsLogin()) {
            setContentView(R.layout.activity_saved_posts);
            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            toolbarTextView.setText(R.string.saved_posts_title);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
            fragment.setRetainInstance(true);

            AppApplication.logScreen("SavedPosts");
        }
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.SavedPostsActivity");
        super.onResume();


        // Runs on resume, after onCreate has set up the fragment, so the fragment can be found in
        // the layout.
        if (getIntent() != null) {
            if (getIntent().hasExtra("folderId")) {
                SavedPostsFragment fragment = (SavedPostsFragment) getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);

                fragment.getPresenter().goToFolder(getIntent().getIntExtra("folderId", 0));
                // Removing the extra after use keeps later resumes, such as returning from another
                // screen, from jumping back to that folder.
                getIntent().removeExtra("folderId");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saved_posts_menu, menu);

        this.menu = menu;

        // Applies any visibility set before the menu existed; it starts as hidden when nothing set
        // it.
        showEditButton(this.editButtonVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        // The up button goes through onBackPressed, so it also tries to return to the root folder
        // first.
        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else if (id == R.id.saved_posts_edit_action) {
            SavedPostsFragment fragment = (SavedPostsFragment) getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
            fragment.onEditFolderClick();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        SavedPostsFragment fragment = (SavedPostsFragment) getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
        // When goRoot returns true, the activity stays open; only false passes Back on to the
        // default handling, which closes the screen.
        if(!fragment.getPresenter().goRoot()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {

    }

    public void showEditButton(boolean showButton) {
        this.editButtonVisible = showButton;

        if(menu != null) {
            // Chooses the item by index 0, not by id, so this depends on the order of items in
            // saved_posts_menu.
            menu.getItem(0).setVisible(showButton);
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.SavedPostsActivity");
        super.onStart();
    }
}
