/*
 * Loads the rankings once for two RankingFragment tabs, one of users and one of posts, which are
 * attached through the two setters. One RankingParser request returns both lists.
 * loadRankingSuccess stores both lists and renders each in whichever fragment is set. goToUser and
 * goToPost index into those stored lists, so they need a successful load first.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.RankingParser;
import net.norderio.androidapps.definition.RankingItem;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.fragments.RankingFragment;

public class RankingPresenter extends LTMPresenter implements RankingParser.GetRankingListener {

    private RankingFragment usersFragment, postsFragment;
    private ArrayList<RankingItem> users, posts;

    public void setFragmentPosts(RankingFragment fragment) {
        this.postsFragment = fragment;
    }

    public void setFragmentUsers(RankingFragment fragment) {
        this.usersFragment = fragment;
    }


    @Override
    public void reload() {
        cancelParser();

        parser = new RankingParser(this);
        parser.execute();
    }

    public void goToUser(int position) {

        if(usersFragment.getActivity() != null) {
            // Ranking names carry an @ that is stripped to get the nick: "@nick" becomes "nick".
            String nick = users.get(position).getName().replace("@", "");

            // The viewer's own entry opens the profile tab of MainActivity rather than
            // UserActivity.
            if (UserDataSource.me(nick)) {
                Intent i = new Intent(usersFragment.getActivity(), MainActivity.class);
                i.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                usersFragment.startActivity(i);
            } else {
                Intent i = new Intent(usersFragment.getActivity(), UserActivity.class);
                i.putExtra("nick", nick);
                usersFragment.startActivity(i);
            }

            AppApplication.logEvent("More", "Ranking", "Go to user");
        }
    }

    public void goToPost(int position) {
        if(postsFragment.getActivity() != null) {
            Intent i = new Intent(postsFragment.getActivity(), FullPostActivity.class);
            i.putExtra("postId", posts.get(position).getId());
            postsFragment.startActivity(i);

            AppApplication.logEvent("More", "Ranking", "Go to post");
        }
    }

    @Override
    public void loadRankingSuccess(ArrayList<RankingItem> users, ArrayList<RankingItem> posts) {
        this.users = users;
        this.posts = posts;

        // Either fragment may not be set yet; a null one is skipped, but both lists are still kept
        // for later taps.
        if(usersFragment != null)
            usersFragment.renderItems(users);
        if(postsFragment != null)
            postsFragment.renderItems(posts);

        parser = null;
    }

    @Override
    public void loadRankingError(String errorMessage) {

        // The message is shown once: by the users fragment when present, otherwise by the posts
        // fragment. Both fragments hide their loading state.
        if(usersFragment != null) {
            usersFragment.showError(errorMessage);
            usersFragment.hideLoading();
        }

        if(postsFragment != null) {
            if(usersFragment == null)
                postsFragment.showError(errorMessage);

            postsFragment.hideLoading();
        }

        parser = null;
    }

}
