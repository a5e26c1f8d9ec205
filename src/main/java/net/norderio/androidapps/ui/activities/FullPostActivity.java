package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

/**
 * Shows one post, chosen by the int extra "postId", and forwards tunnel callbacks and activity
 * results to its FullPostFragment.
 */
public class FullPostActivity extends ActionsTunnelActivity {

    private FullPostFragment fullPostFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Records this activity's onCreate time for the Firebase Performance app-start trace,
        // keyed by its full class name.
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.FullPostActivity");

        super.onCreate(savedInstanceState);

        // A launch without "postId" is finished; where the id is read, it defaults to -1.
        if (getIntent() == null || !getIntent().hasExtra("postId")) {

            finish();
        }

        setContentView(R.layout.activity_full_post);

        // getRootView and setTitle in LTMActivity read rootView, so it is set right after
        // setContentView.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        textView.setText(getString(R.string.generic_loading));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fullPostFragment = (FullPostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.full_post_fragment);
        // Retained so the fragment's state survives configuration changes of the activity.
        fullPostFragment.setRetainInstance(true);

        AppApplication.logScreen("Post/" + getIntent().getIntExtra("postId", -1));
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.FullPostActivity");

        super.onResume();

        // The post is handed to the fragment on every resume, not only on creation.
        fullPostFragment.setPost(getIntent().getIntExtra("postId", -1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super replays the tunnel and hands the fragment the results of its own requests (their
        // codes carry its index above the low 16 bits); the activity's own requests go on here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >> 16 == 0)
            fullPostFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike LTMActivity, home here only routes to onBackPressed and never finishes directly.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so whether the screen closes is decided by the fragment.
        fullPostFragment.onBackPressed();
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {

    }

    // ActionsTunnel methods

    @Override
    public void updatePostCommentsCount(int postId, int count) {

    }

    @Override
    public void onFollowComplete(String nick, boolean following, int origin) {

        fullPostFragment.onFollowComplete(nick, following, origin);
    }

    @Override
    public void updatePostLikes(int postId, boolean increase) {
        fullPostFragment.updatePostLikes(postId, increase);
    }

    @Override
    public void updatePostVoteResults(int postId, int answer, VoteResults results) {
        fullPostFragment.updatePostVoteResults(postId, answer, results);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.FullPostActivity");

        super.onStart();
    }
}
