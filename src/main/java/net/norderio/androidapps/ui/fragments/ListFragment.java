/*
 * Builds one feed page: onCreateView sets up the swipe-to-refresh list and the only-friends
 * switch, and onActivityCreated makes the ListPresenter once and takes the shared post and follow
 * presenters from MainActivity. Scrolls, refreshes, the switch and row clicks become presenter
 * calls or activities started from the host. clearPosts, appendPosts, setRefreshing, showError and
 * setSuggestedFriends change what the adapter shows. Updates made on other screens arrive through
 * the three update methods, which change both the presenter's post and the adapter's post with the
 * same id.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.ExplorerActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;
import net.norderio.androidapps.ui.adapters.PostsListAdapter;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.dialogs.SavePostDialog;
import net.norderio.androidapps.ui.presenters.CommonPostActionsPresenter;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.ListPresenter;
import net.norderio.androidapps.ui.view_holders.AbstractPostHolder;

/**
 * A page of the home feed: featured posts (type 1) or the timeline (type 0). The rows come from
 * PostsListAdapter and the pages from ListPresenter. The fragment is retained, so the presenter and
 * its posts outlive a rebuilt view; post and follow actions use MainActivity's presenters.
 */
public class ListFragment extends LTMFragment implements AbstractListAdapter.AbstractListAdapterListener,
        UsersListAdapter.UsersListListener, SwipeRefreshLayout.OnRefreshListener,
        CommonPostActionsPresenter.CommonPostActionsListener, FollowPresenter.FollowListener {

    /**
     * -1 until MainPagerAdapter sets it; ListPresenter then loads the featured posts.
     */
    private int type = -1;
    /**
     * Mirrors the switch, so a rebuilt view starts with the user's last choice.
     */
    private boolean onlyFriends = false;
    /**
     * The last suggestions received, kept so that the adapter of a rebuilt view can be given them.
     */
    private ArrayList<LTMUser> suggestedFriends;

    /**
     * Made once in onActivityCreated and kept as long as the fragment lives.
     */
    private ListPresenter listPresenter;
    /**
     * Both shared presenters belong to MainActivity and are taken again in every
     * onActivityCreated.
     */
    private CommonPostActionsPresenter commonPostActionsPresenter;
    private FollowPresenter followPresenter;

    private RecyclerView postsList;
    /**
     * A new adapter is made in every onCreateView; its post list is the one the update methods
     * edit.
     */
    private PostsListAdapter postsAdapter;
    private SwipeRefreshLoading refreshLayout;
    private SwitchCompat onlyFriendsSwitch;

    public ListFragment() {
    }

    /**
     * Called before the view is created, since the adapter's extra rows depend on the type.
     */
    public void setType(int type) {
        // The presenter is only updated if it already exists, and an adapter that is already built
        // keeps the type it was made with.
        this.type = type;
        if (listPresenter != null)
            listPresenter.setType(type);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        refreshLayout = (SwipeRefreshLoading) rootView.findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        postsList = (RecyclerView) rootView.findViewById(R.id.posts_list);
        // Final because the scroll listener below reads its counts.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        postsList.setLayoutManager(layoutManager);
        postsAdapter = new PostsListAdapter(getContext(), this, type, this);
        // A rebuilt view gets a new adapter; the suggestions already received are handed to it.
        if (suggestedFriends != null)
            postsAdapter.setSuggestedFriends(suggestedFriends);
        postsList.setAdapter(postsAdapter);

        postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can bring the end of the list near.
                if (dy > 0) {
                    // Gives the presenter the visible row count, the total row count and the first
                    // visible position, for example 5, 40 and 35 when the last rows are in view.
                    listPresenter.listScroll(layoutManager.getChildCount(), layoutManager.getItemCount(),
                            layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        onlyFriendsSwitch = (SwitchCompat) rootView.findViewById(R.id.only_friends_switch);
        // Set before the listener is attached, so restoring the saved choice does not call the
        // presenter again.
        onlyFriendsSwitch.setChecked(onlyFriends);
        onlyFriendsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The field follows every change, so the choice survives view rebuilds.
                onlyFriends = checked;
                listPresenter.setOnlyFriends(checked, true);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter needs the context, and is made once so that it keeps the loaded posts.
        if (listPresenter == null)
            listPresenter = new ListPresenter(this, type);

        // Taken again on every creation of the host, since a retained fragment outlives it.
        commonPostActionsPresenter = ((MainActivity) getActivity()).getCommonPostActionsPresenter();
        followPresenter = ((MainActivity) getActivity()).getFollowPresenter();

        // Needs the view that onCreateView has built; unchecking the switch here also reaches
        // listPresenter, which already exists by this point.
        invalidateLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad views follow the fragment: resumed here, paused before super.onPause and destroyed
        // with the view.
        postsAdapter.resumeAdViews();
        listPresenter.onResume();
        // A load started before the view was rebuilt keeps showing its spinner.
        setRefreshing(listPresenter.isLoading());
    }

    @Override
    public void onPause() {
        postsAdapter.pauseAdViews();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroyed with the view, since the next onCreateView makes a new adapter.
        postsAdapter.destroyAdViews();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Called on a swipe, when SwipeRefreshLayout has already turned its own spinner on.
        listPresenter.reload();
    }

    public void goToTop() {
        // Jumps without animation.
        postsList.scrollToPosition(0);
    }

    /**
     * The timeline shows the only-friends switch, right under the app bar, to a logged user who
     * follows 10 users or more. When the switch goes away, its filter is turned off.
     */
    public void invalidateLayout() {
        // For example, a logged user on the timeline who follows 12 users sees the switch; one who
        // follows 9, or any user on the featured page, does not.
        boolean showOnlyFriends = type == C.LIST_TIMELINE && UserDataSource.isLogged() && AppApplication.getNumberFollowing() >= 10;
        rootView.findViewById(R.id.only_friends_layout).setVisibility(showOnlyFriends ? View.VISIBLE : View.GONE);

        if (!showOnlyFriends && onlyFriends) {
            // setChecked fires the listener, which clears onlyFriends and tells the presenter to
            // stop filtering.
            onlyFriendsSwitch.setChecked(false);
        }
    }

    public void clearPosts() {
        postsAdapter.getPosts().clear();
        // Redraws every row, as the whole list changed.
        postsAdapter.notifyDataSetChanged();
    }

    public void appendPosts(ArrayList<Post> posts) {
        postsAdapter.getPosts().addAll(posts);
        postsAdapter.notifyDataSetChanged();

        // Only hides the empty text; an empty page leaves it as it was, and showError is what
        // shows it.
        if (!postsAdapter.getPosts().isEmpty())
            rootView.findViewById(R.id.empty_text).setVisibility(View.GONE);
    }

    public void setRefreshing(boolean refreshing) {
        // Goes through SwipeRefreshLoading, so a call made before the first layout is kept until
        // then.
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * An empty message means the first page brought no posts, which the empty text tells. Any
     * other message is an error, shown by the host.
     */
    @Override
    public void showError(String error) {
        // The spinner stops in both cases.
        setRefreshing(false);

        if (error == null || error.isEmpty()) {
            rootView.findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        } else {
            super.showError(error);
        }
    }

    public void setSuggestedFriends(ArrayList<LTMUser> suggestedFriends) {
        this.suggestedFriends = suggestedFriends;
        // Given to the current adapter now; the field keeps them for a later rebuilt view.
        postsAdapter.setSuggestedFriends(suggestedFriends);
    }

    /*
     * Posts list listener
     */

    @Override
    public void onPostClick(int postId, boolean goToComments) {
        // Null once the fragment is detached, for example after a late click; the click is then
        // dropped.
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), FullPostActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("goToComments", goToComments);
        // Started from the activity, so the result with REQUEST_DONE_ACTIONS reaches the
        // activity's onActivityResult, not this fragment.
        getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
        AppApplication.logEvent("List", "Go to post");
    }

    @Override
    public void onExplorerClick() {
        if (getActivity() == null) return;

        // For a result, so that the actions done in the explorer reach these lists.
        getActivity().startActivityForResult(new Intent(getActivity(), ExplorerActivity.class), C.REQUEST_DONE_ACTIONS);
    }

    @Override
    public void onDrawClick() {
        // No result is expected from drawing, so a plain start is used.
        startActivity(new Intent(getActivity(), DrawActivity.class));
    }

    @Override
    public void likePost(int postId, AbstractPostHolder holder) {
        commonPostActionsPresenter.likePost(postId, holder, CommonPostActionsPresenter.ORIG_LIST);
    }

    @Override
    public void sharePost(int postId) {
        // The post is looked up by id in the presenter's copy of the list.
        commonPostActionsPresenter.sharePost(listPresenter.searchPost(postId), getContext(), CommonPostActionsPresenter.ORIG_LIST);
    }

    @Override
    public void onPostUserClick(String nick) {
        listPresenter.onUserClick(nick);
    }

    @Override
    public void onVoteClick(int postId, int option) {
        commonPostActionsPresenter.voteOptionChoice(listPresenter.searchPost(postId), option);
    }

    @Override
    public void onSaveClick(int postId) {
        // The host activity is passed in, so it must be an LTMActivity or the cast fails.
        SavePostDialog.newInstance((LTMActivity) getActivity(), postId);
        AppApplication.logEvent("List", "Save");
    }

    /*
     * Suggested friends listener
     */

    @Override
    public void onUserClick(String nick) {
        // A suggested user's click is handled the same way as a click on a post's author.
        listPresenter.onUserClick(nick);
    }

    @Override
    public void onFollowClick(LTMSimpleUser user) {
        // The result comes back in onFollowComplete, which hands it to the list presenter with its
        // origin.
        followPresenter.followUser(user, FollowPresenter.ORIG_SUGGESTED);
    }

    @Override
    public void onFollowComplete(String nick, boolean follow, int origin) {
        listPresenter.onFollowComplete(nick, follow, origin);
    }

    /*
     * Updates from the actions tunnel
     */

    /**
     * A like adds one and an unlike subtracts one on the presenter's post; the adapter entry with
     * the same id gets the values copied. An unknown id changes nothing.
     */
    @Override
    public void updatePostLikes(int postId, boolean liked) {
        Post post = listPresenter.searchPost(postId);
        // With 10 likes, liked=true makes 11 on the presenter's post, and the adapter's post is
        // then given 11 as well.
        if (post != null) {
            post.setHasLiked(liked);
            if (liked)
                post.setNumLikes(post.getNumLikes() + 1);
            else
                post.setNumLikes(post.getNumLikes() - 1);

            for (Post postIterator : postsAdapter.getPosts()) {
                if (postIterator.getId() == post.getId()) {
                    postIterator.setNumLikes(post.getNumLikes());
                    postIterator.setHasLiked(post.hasLiked());
                    // Because of the break, only the first adapter post with the same id is
                    // updated.
                    break;
                }
            }
            // Redraws all rows rather than only the changed one.
            postsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePostVoteResults(int postId, int vote, VoteResults results) {
        Post post = listPresenter.searchPost(postId);
        if (post != null) {
            post.setUserHasVoted(vote);
            // The whole results object is stored, not merged with the old results.
            post.setVotesResults(results);

            for (Post postIterator : postsAdapter.getPosts()) {
                if (postIterator.getId() == post.getId()) {
                    postIterator.setUserHasVoted(vote);
                    postIterator.setVotesResults(results);
                    break;
                }
            }
            postsAdapter.notifyDataSetChanged();
        }
    }

    public void updatePostCommentsCount(int postId, int numComments) {
        // The count is set as given rather than added to, so receiving the same update twice
        // changes nothing.
        Post post = listPresenter.searchPost(postId);
        if (post != null) {
            post.setNumComments(numComments);

            for (Post postIterator : postsAdapter.getPosts()) {
                if (postIterator.getId() == post.getId()) {
                    postIterator.setNumComments(numComments);
                    break;
                }
            }
            // As with likes and votes, nothing is redrawn when the presenter does not know the id.
            postsAdapter.notifyDataSetChanged();
        }
    }
}
