/*
 * Hosts a ProfileFragment that shows the profile of the user named by the "nick" intent extra. The
 * toolbar starts with a loading title, and each onResume sets the title to "@" plus the nick,
 * passes the nick to the fragment and calls its onSelected. Back presses, permission results,
 * avatar image results and follow completions are all handed to the same fragment, so the field
 * must be set in onCreate before any of them arrive.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Build;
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
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.presenters.ImagesPresenter;

public class UserActivity extends ActionsTunnelActivity {

  private ProfileFragment profileFragment;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

    AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.UserActivity");

    super.onCreate(savedInstanceState);
    // check if a nick was given
    if (getIntent() == null || !getIntent().hasExtra("nick")) finish();
    // set layout
    setContentView(R.layout.activity_user);
    rootView = findViewById(R.id.root_view);
    // set toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_text);
    toolbarTitle.setText(getString(R.string.generic_loading));

    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Removing the app bar's shadow uses View.setElevation, which exists only from API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        findViewById(R.id.app_bar).setElevation(0);
    }
    // The fragment is declared in the layout and found by id; retaining it keeps the same instance
    // across configuration changes.
    profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.user_fragment);
    profileFragment.setRetainInstance(true);
    // Logged as "Profile/" plus the nick, so nick "cook" gives "Profile/cook".
    AppApplication.logScreen("Profile/" + getIntent().getStringExtra("nick"));
	}

  @Override protected void onResume() {

    AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.UserActivity");

    super.onResume();
    // check if a nick was given
    if (getIntent().getStringExtra("nick") == null) finish();
    else {
      // The title becomes "@" plus the nick, e.g. "@cook"; here the fragment is looked up again by
      // id instead of through the field.
      setTitle("@" + getIntent().getStringExtra("nick"));
      ((ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.user_fragment)).setNick(
          getIntent().getStringExtra("nick"), true);
      ((ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.user_fragment)).onSelected();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // if we're going back
    boolean result = true;
    // The toolbar's home arrow goes through onBackPressed, so it reaches the fragment too; other
    // items get the default handling.
    if (item.getItemId() == android.R.id.home) onBackPressed();
    else result = super.onOptionsItemSelected(item);
    return result;
  }

  @Override public void onBackPressed() {
    // Back is left entirely to the fragment, since super.onBackPressed is never called here.
    profileFragment.onBackPressed();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission results go to both the base class and the fragment.
    profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The own profile's avatar pictures come back here, tagged for the profile fragment.
    if (ImagesPresenter.getFragmentFromRequestCode(requestCode) == ImagesPresenter.PROFILE_MAIN_FRAGMENT)
      profileFragment.onActivityResult(requestCode, resultCode, data);
    else super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onShownAllMedals(Points pointsToGive) {}

  @Override public void updatePostCommentsCount(int postId, int count) {}

  @Override public void onFollowComplete(String nick, boolean following, int orig) {
    // Follow results are forwarded to the fragment.
    profileFragment.onFollowComplete(nick, following, orig);
  }

  @Override public void updatePostLikes(int postId, boolean like) {}

  @Override public void updatePostVoteResults(int postId, int vote, VoteResults results) {}

  @Override protected void onStart() {

    AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.UserActivity");

    super.onStart();
  }
}
