/*
 * Shows a list of suggested users to follow, only for logged-in users, and leaves to
 * MainActivity's profile tab when closed. SuggestedPresenter fills the list through setUsers and
 * toggles the spinner through setLoading, reloading on every resume. Follow taps go through
 * FollowPresenter, whose onFollowComplete updates the matching row. Points passed in the intent
 * are shown once on resume, and exit carries any splash and deep-link extras on to MainActivity.
 * The empty overrides are base-class callbacks this screen ignores.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.CustomVerticalDividerItemDecoration;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.SuggestedPresenter;
import net.norderio.androidapps.utils.DeepLinkingUtils;
import net.norderio.androidapps.utils.UIUtils;

public class SuggestedActivity extends ActionsTunnelActivity implements UsersListAdapter.UsersListListener {

  private SuggestedPresenter suggestedPresenter;
  private FollowPresenter followPresenter;

  /**
   * The base-class flags are set in the constructor, so they already hold when the base onCreate
   * runs.
   */
  public SuggestedActivity() {
    needsLogin = true;
    finishOnBackPress = false;
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

    AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.SuggestedActivity");

    super.onCreate(savedInstanceState);
    // make sure we only create this activity if we're logged in
    if (checkIfNeedsLogin()) return;
		// if we do have a logged in user, show the layout
		setContentView(R.layout.activity_suggested);
		// rootView is a base-class field and is taken from this layout.
		rootView = findViewById(R.id.root_view);
		// set toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_text);
    toolbarTitle.setText(R.string.suggested_friends);
    suggestedPresenter = new SuggestedPresenter(this);
    followPresenter = new FollowPresenter(this);
    AppApplication.logScreen("Suggested Friends");
    // set the list
    ((RecyclerView) findViewById(R.id.suggested_list)).addItemDecoration(new
        CustomVerticalDividerItemDecoration(this));
    ((RecyclerView) findViewById(R.id.suggested_list)).setLayoutManager(new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false));
    ((RecyclerView) findViewById(R.id.suggested_list)).setAdapter(new UsersListAdapter(this));

    findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        exit();
      }
    });
	}

  @Override public void onShownAllMedals(Points pointsToGive) {}

  @Override protected void onResume() {

    AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.SuggestedActivity");

    super.onResume();
    // The list reloads on every resume, not only the first one.
    suggestedPresenter.reload();
    // if we have to show pending points...
    if (getIntent() != null && getIntent().hasExtra("pendingPoints")) {
      // ...let's do it ;-)
      UIUtils.showPoints((Points) getIntent().getParcelableExtra("pendingPoints"), this);
      // Removing the extra after showing it keeps a later resume from showing the same points
      // again.
      getIntent().removeExtra("pendingPoints");
    }
  }

  @Override public void onUserClick(String nick) {}

  @Override public void onFollowComplete(String nick, boolean following, int orig) {
    // Updates only the first user whose nick matches and then redraws the whole list; a nick not
    // in the list changes nothing.
    for (LTMSimpleUser user : ((UsersListAdapter) ((RecyclerView) findViewById(R.id.suggested_list))
        .getAdapter()).getUsers()) {
      if (user.getNick().equals(nick)) {
        user.setFollowing(following);
        ((RecyclerView) findViewById(R.id.suggested_list)).getAdapter().notifyDataSetChanged();
        break;
      }
    }
  }

  @Override public void updatePostCommentsCount(int postId, int count) {}

  @Override public void updatePostLikes(int postId, boolean like) {}

  @Override public void updatePostVoteResults(int postId, int vote, VoteResults results) {}

  public void setUsers(ArrayList<LTMUser> users) {
    ((UsersListAdapter) ((RecyclerView) findViewById(R.id.suggested_list)).getAdapter()).setUsers(
        users);
  }

  @Override public void onFollowClick(LTMSimpleUser user) {
    // Each follow request is tagged with ORIG_SUGGESTED_REGISTRATION as its origin.
    followPresenter.followUser(user, FollowPresenter.ORIG_SUGGESTED_REGISTRATION);
  }

  public void setLoading(boolean isLoading) {
    findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    // When loading ends, the toolbar's parent is made visible; nothing here hides it again.
    if (!isLoading) ((View) findViewById(R.id.toolbar).getParent()).setVisibility(View.VISIBLE);
  }

  public void exit() {
    // Opens MainActivity on the profile tab with refreshFragments set, copying any splash
    // Parcelable and deep link from this intent, then finishes this screen.
    Intent gofeedIntent = new Intent(this, MainActivity.class);
    gofeedIntent.putExtra("refreshFragments", true);
    gofeedIntent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
    if (getIntent() != null && getIntent().getParcelableExtra("splash") != null) {
      gofeedIntent.putExtra("splash", (Parcelable) getIntent().getParcelableExtra("splash"));
    }
    // copy any deep linking
    DeepLinkingUtils.copyDeeplink(getIntent(), gofeedIntent);
    startActivity(gofeedIntent);
    finish();
  }

  @Override protected void onStart() {

    AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.SuggestedActivity");

    super.onStart();
  }
}
