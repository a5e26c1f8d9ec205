/*
 * Sends follow or unfollow requests through FollowUserParser and reports the outcome to an
 * ActionsTunnelActivity. followUser requires a login, ignores a nick that already has a request in
 * flight, records the screen the request came from in pendingFollows and logs an analytics event
 * for that origin. On success the user's flag, the tunnel and the global following count change
 * only if the follow state actually changed, and then medals and points are shown. On error the
 * pending entry is removed and the message shown.
 */
package net.norderio.androidapps.ui.presenters;

import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.FollowUserParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.ActionsTunnelActivity;
import net.norderio.androidapps.utils.UIUtils;

public class FollowPresenter implements FollowUserParser.FollowUserListener {
    /**
     * Origin codes identify the screen a follow started from; they pick the analytics event and
     * are passed on to the tunnel activity.
     */
    public static final int ORIG_PROFILE_FOLLOWERS = 0;
    public static final int ORIG_PROFILE_FOLLOWING = 1;
    public static final int ORIG_USER_MAIN = 2;
    public static final int ORIG_USER_FOLLOWERS = 3;
    public static final int ORIG_USER_FOLLOWING = 4;
    public static final int ORIG_LIKERS = 5;
    public static final int ORIG_SEARCH = 6;
    public static final int ORIG_SUGGESTED = 7;
    public static final int ORIG_SUGGESTED_REGISTRATION = 8;

    private ActionsTunnelActivity tunnelActivity;
    /**
     * Maps nick to origin for requests in flight; it blocks duplicate requests and supplies the
     * origin when the result arrives.
     */
    private SimpleArrayMap<String, Integer> pendingFollows = new SimpleArrayMap<>();

    public FollowPresenter(ActionsTunnelActivity activity) {
        this.tunnelActivity = activity;
    }

    public void followUser(LTMSimpleUser user, int origin) {
        if (!UserDataSource.isLogged()) {
            UIUtils.showLoginChooser(tunnelActivity);
            return;
        }

        // A second tap on the same user while its request runs is ignored.
        if (pendingFollows.containsKey(user.getNick())) return;

        tunnelActivity.showLoadDialog(R.string.generic_sending);
        pendingFollows.put(user.getNick(), origin);
        // The request runs asynchronously, and its result returns through sucessFollow or
        // errorFollow.
        new FollowUserParser(this, user).execute();

        // An origin value not listed below logs no event.
        switch (origin) {
            case ORIG_PROFILE_FOLLOWERS:
                AppApplication.logEvent("Profile", "Followers", "Follow-Unfollow");
                break;
            case ORIG_PROFILE_FOLLOWING:
                AppApplication.logEvent("Profile", "Following", "Follow-Unfollow");
                break;
            case ORIG_USER_MAIN:
                AppApplication.logEvent("User", "Main", "Follow-Unfollow");
                break;
            case ORIG_USER_FOLLOWERS:
                AppApplication.logEvent("User", "Followers", "Follow-Unfollow");
                break;
            case ORIG_USER_FOLLOWING:
                AppApplication.logEvent("User", "Following", "Follow-Unfollow");
                break;
            case ORIG_LIKERS:
                AppApplication.logEvent("Post", "Follow-Unfollow");
                break;
            case ORIG_SEARCH:
                AppApplication.logEvent("List", "Follow-Unfollow");
                break;
            case ORIG_SUGGESTED:
                AppApplication.logEvent("List", "Follow-Unfollow Suggested");
                break;
            case ORIG_SUGGESTED_REGISTRATION:
                AppApplication.logEvent("Complete registration", "Follow-Unfollow Suggested");
                break;
        }
    }

    @Override
    public void sucessFollow(LTMSimpleUser user, boolean follow, ArrayList<Medal> medals, Points points) {
        // Only a real change updates anything; for example, follow true for a user already marked
        // following leaves the tunnel and the count untouched.
        if (user.getFollowing() != follow) {
            user.setFollowing(follow);
            // The origin is read here, before the pending entry is removed a few lines below.
            tunnelActivity.addFollowToTunnel(user.getNick(), follow, pendingFollows.get(user.getNick()));
            // Adds 1 on follow and subtracts 1 on unfollow.
            AppApplication.setNumberFollowing(AppApplication.getNumberFollowing() + (follow ? 1 : -1));
        }
        // Removed in every success case so the same user can be followed or unfollowed again.
        pendingFollows.remove(user.getNick());

        tunnelActivity.hideLoadDialog();
        tunnelActivity.getMedalsManager().showMedals(medals, null);
        UIUtils.showPoints(points, tunnelActivity);
    }

    @Override
    public void errorFollow(LTMSimpleUser user, String error) {
        // Clearing the pending entry lets the user retry the same nick.
        pendingFollows.remove(user.getNick());
        tunnelActivity.showError(error);
    }

    /**
     * Callback signature carrying the nick, the new follow state and the origin code.
     */
    public interface FollowListener {
        void onFollowComplete(String nick, boolean follow, int origin);
    }

}
