/*
 * Lists the users who follow, or are followed by, a profile, as chosen by mode, with paging on
 * downward scroll, pull-to-refresh and per-row follow buttons. setData gives mode and nick before
 * the fragment is shown. mode is saved in the instance state and restored in onActivityCreated,
 * which then builds the list presenter from mode and nick and takes the follow presenter from the
 * parent ProfileFragment. Row taps go to the list presenter, and follow taps go to the shared
 * follow presenter. setFollowButton sets one row's following flag and redraws the list.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.CustomVerticalDividerItemDecoration;
import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.ProfileUsersPresenter;

public class ProfileUsersFragment extends AbstractProfileFragment implements UsersListAdapter.UsersListListener {

    private RecyclerView usersList;
    private String mode;
    private FollowPresenter followPresenter;

    /**
     * Stores both values in fields; of the two, onSaveInstanceState here writes only mode, under
     * the key "mode".
     */
    public void setData(String mode, String nick) {
        this.nick = nick;
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("mode", mode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_users, container, false);
        layout = (SwipeRefreshLoading) rootView.findViewById(R.id.swipable_refresh);
        usersList = (RecyclerView)rootView.findViewById(R.id.users_list);
        usersList.setLayoutManager(new LinearLayoutManager(usersList.getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets this fragment as its UsersListListener, so both row taps and
        // follow-button taps land here.
        usersList.setAdapter(new UsersListAdapter(this));
        usersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls report counts to the presenter, so scrolling up never
                // triggers another page.
                if(dy > 0) {
                    int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    ((ProfileUsersPresenter)presenter).listScroll(visibleItemCount, totalItemCount, firstVisibleItem);
                }
                // Pull-to-refresh is enabled only while the first row is fully visible, so a drag
                // from mid-list scrolls instead of refreshing.
                layout.setEnabled(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        usersList.addItemDecoration(new CustomVerticalDividerItemDecoration(getContext()));
        layout.setOnRefreshListener(this);
        layout.setColorSchemeResources(R.color.colorPrimaryDark);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored fragment gets mode back from the saved state. A missing key yields an empty
        // string, which matches neither "following" nor "followers" in the checks below.
        if(savedInstanceState != null) {
            mode = savedInstanceState.getString("mode", "");
        }
        // The cast requires this fragment to be hosted as a child of ProfileFragment; every follow
        // action then goes through that parent's presenter.
        followPresenter = ((ProfileFragment)getParentFragment()).getFollowPresenter();
        presenter = new ProfileUsersPresenter(this, mode, nick);
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.cancelParser();
        }
        super.onStop();
    }

    @Override
    public void onRefresh() {
        presenter.reload();
    }

    @Override
    public void setLoading(boolean show) {
        super.setLoading(show);
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.GONE);
    }

    /**
     * Adds after the existing rows, so pages accumulate, then redraws the whole list.
     */
    public void appendUsers(ArrayList<LTMSimpleUser> users) {
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.GONE);
        ((UsersListAdapter)usersList.getAdapter()).getSimpleUsers().addAll(users);
        usersList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Clears the rows without notifying the adapter; the list redraws at the next notify, for
     * example from appendUsers.
     */
    public void clearUsers() {
        ((UsersListAdapter)usersList.getAdapter()).getSimpleUsers().clear();
    }

    @Override
    public void onUserClick(String nick) {
        ((ProfileUsersPresenter)presenter).onClick(nick);
    }

    public void showEmptyDataText() {
        // Only the two known modes set a message, so any other mode keeps the view's current text.
        // The rows are then emptied and redrawn so old entries do not show under the message.
        if(mode.equals("following")) {
            ((TextView)rootView.findViewById(R.id.empty_data_view)).setText(UserDataSource.me(nick)?getString(R.string.profile_no_following):getString(R.string.profile_no_following_other,nick));
        } else if(mode.equals("followers")) {
            ((TextView)rootView.findViewById(R.id.empty_data_view)).setText(UserDataSource.me(nick)?getString(R.string.profile_no_followsme):getString(R.string.profile_no_followsme_other,nick));
        }
        ((UsersListAdapter)usersList.getAdapter()).getSimpleUsers().clear();
        usersList.getAdapter().notifyDataSetChanged();
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onFollowClick(LTMSimpleUser user) {
        if(UserDataSource.me(nick)) {
            // The origin constant depends on two tests: whether the profile is the signed-in
            // user's own, and whether mode is "followers". For example, the own profile in
            // "following" mode gives ORIG_PROFILE_FOLLOWING, and any mode other than "followers"
            // is treated as following.
            followPresenter.followUser(user,mode.equals("followers")?FollowPresenter.ORIG_PROFILE_FOLLOWERS:FollowPresenter.ORIG_PROFILE_FOLLOWING);
        } else {
            followPresenter.followUser(user,mode.equals("followers")?FollowPresenter.ORIG_USER_FOLLOWERS:FollowPresenter.ORIG_USER_FOLLOWING);
        }
    }

    public void setFollowButton(String nick, boolean following) {
        // Stops at the first row whose nick matches, so only one row changes even if a nick
        // appears twice; with no match, nothing is redrawn.
        for (LTMSimpleUser l : ((UsersListAdapter)usersList.getAdapter()).getSimpleUsers()) {
            if(l.getNick().equals(nick)) {
                l.setFollowing(following);
                usersList.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }
}
