/*
 * Shows a list of posts filtered by a choice from a filters panel. List events, filter clicks and
 * post actions all go to the two presenters, which are made in onActivityCreated after
 * onCreateView has built the views. setData replaces the filters and the posts. When there are no
 * posts, the panel fills the screen as a plain page. Otherwise the posts are shown and the panel
 * becomes a popup that an upward fling on its bottom strip hides. Scrolling down reports the list
 * position to the presenter, and appendPosts adds further posts to the end. The update callbacks
 * change a post found through the presenter and copy the same values to the adapter's matching
 * entry.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Filter;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.activities.ActionsTunnelActivity;
import net.norderio.androidapps.ui.activities.ExplorerActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.adapters.AbstractListAdapter;
import net.norderio.androidapps.ui.adapters.FiltersAdapter;
import net.norderio.androidapps.ui.adapters.PostsListAdapter;
import net.norderio.androidapps.ui.dialogs.SavePostDialog;
import net.norderio.androidapps.ui.presenters.CommonPostActionsPresenter;
import net.norderio.androidapps.ui.presenters.ExplorerPresenter;
import net.norderio.androidapps.ui.view_holders.AbstractPostHolder;

public class ExplorerFragment extends LTMFragment implements AbstractListAdapter.AbstractListAdapterListener,
        FiltersAdapter.ExplorerInterface, CommonPostActionsPresenter.CommonPostActionsListener {

    /**
     * Both the scroll listener and the adapter callbacks depend on this list.
     */
    private RecyclerView postsList;
    private View filtersLayout;
    private FiltersAdapter filtersAdapter;
    private PostsListAdapter postsAdapter;
    private ExplorerPresenter explorerPresenter;
    private CommonPostActionsPresenter commonPostActionsPresenter;

    /**
     * Becomes true when item 0 is fully visible during an upward scroll or a zero-distance scroll.
     * Any downward scroll sets it back to false.
     */
    private boolean listAtTop = false;

    /**
     * Makes sure the reload and the intent's "default" filter are applied only on the first
     * resume.
     */
    private boolean needsDefaultFilter = true;

    public ExplorerFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenters are created here, after onCreateView. The scroll listener uses
        // explorerPresenter, so it relies on no scroll event arriving before this point.
        explorerPresenter = new ExplorerPresenter(this);
        commonPostActionsPresenter = new CommonPostActionsPresenter((ActionsTunnelActivity) getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_explorer, container, false);
        postsList = (RecyclerView) rootView.findViewById(R.id.posts_list);
        // Declared final because the scroll listener reads its positions.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        postsList.setLayoutManager(layoutManager);
        postsAdapter = new PostsListAdapter(getContext(), this, C.LIST_NAVIGATOR, null);
        postsList.setAdapter(postsAdapter);

        postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy above zero means the list is moving toward its end. The presenter gets the
                // number of visible rows, the total number of items and the first visible
                // position.
                if (dy > 0) {
                    explorerPresenter.listScroll(layoutManager.getChildCount(), layoutManager.getItemCount(),
                            layoutManager.findFirstVisibleItemPosition());
                    if (listAtTop)
                        listAtTop = false;
                } else {
                    // This branch also runs when dy is zero, which RecyclerView reports after a
                    // layout pass.
                    boolean listAtTopNow = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;

                    if (listAtTopNow != listAtTop) {
                        listAtTop = listAtTopNow;
                    }
                }
            }
        });

        filtersLayout = rootView.findViewById(R.id.filters_layout);
        filtersAdapter = new FiltersAdapter(this);
        RecyclerView filtersList = (RecyclerView) filtersLayout.findViewById(R.id.filters_list);
        filtersList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        filtersList.setAdapter(filtersAdapter);

        // Fling gestures on the panel's bottom strip are sent to SwipeToHideListener.
        final GestureDetector detector = new GestureDetector(getContext(), new SwipeToHideListener());
        filtersLayout.findViewById(R.id.filters_layout_bottom).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                detector.onTouchEvent(motionEvent);
                // Returning true claims the whole gesture. Returning false on the down event would
                // stop any later move and up events from reaching this listener, so the detector
                // would never see a fling.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume only, the data is reloaded. If the launching intent carries an int
        // extra "default", that position is then selected under the adapter's default filter name.
        // The value -1 means the extra is missing, so negative values select nothing.
        if (needsDefaultFilter) {
            explorerPresenter.reload();
            if (getActivity().getIntent() != null) {
                int defaultFilter = getActivity().getIntent().getIntExtra("default", -1);
                if (defaultFilter >= 0) {
                    explorerPresenter.onFilterClick(filtersAdapter.getDefaultFilter().getName(), defaultFilter);
                    ((ExplorerActivity) getActivity()).showFiltersButton(1);
                }
            }
            // Later resumes, such as coming back from a post, keep the current filter and list.
            needsDefaultFilter = false;
        }
    }

    @Override
    public void onStop() {
        // The presenter is stopped before the base class stops.
        explorerPresenter.onStop();
        super.onStop();
    }

    /**
     * The filters are always replaced. The posts and the panel mode are switched according to
     * whether any posts came back.
     */
    public void setData(ArrayList<Filter> explorerFilters, Filter selectedFilter, ArrayList<Post> explorerPosts) {
        filtersAdapter.setData(explorerFilters, selectedFilter);
        // With no posts, the panel has no popup background and no bottom strip, the list is
        // hidden, and the activity's filters button is set to state 0.
        if (explorerPosts.isEmpty()) {
            filtersLayout.setVisibility(View.VISIBLE);
            filtersLayout.setBackground(null);
            filtersLayout.findViewById(R.id.filters_layout_bottom).setVisibility(View.GONE);
            filtersAdapter.setPopup(false);
            postsList.setVisibility(View.GONE);
            if (getActivity() != null)
                ((ExplorerActivity) getActivity()).showFiltersButton(0);
        } else {
            // The adapter's list is refilled in place and the view jumps back to the top. The
            // panel becomes a popup with its own background and a bottom strip that can be flung.
            postsAdapter.getPosts().clear();
            postsAdapter.getPosts().addAll(explorerPosts);
            postsAdapter.notifyDataSetChanged();

            postsList.setVisibility(View.VISIBLE);
            postsList.scrollToPosition(0);
            filtersLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.popupFiltersBackground));
            filtersLayout.findViewById(R.id.filters_layout_bottom).setVisibility(View.VISIBLE);
            filtersAdapter.setPopup(true);
        }
    }

    /**
     * Adds the next posts to the end without scrolling.
     */
    public void appendPosts(ArrayList<Post> explorerPosts) {
        postsAdapter.getPosts().addAll(explorerPosts);
        postsAdapter.notifyDataSetChanged();
    }

    public ExplorerPresenter getPresenter() {
        return explorerPresenter;
    }

    /**
     * The spinner and the list swap places. The list is shown again even if setData had hidden it.
     */
    public void showLoading(boolean show) {
        rootView.findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
        postsList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onFilterClick(String filterName, int position) {
        explorerPresenter.onFilterClick(filterName, position);
    }

    @Override
    public void onSelectedFilterClick(String filterName, int position) {
        explorerPresenter.onSelectedFilterClick(filterName, position);
    }

    public void showFilters(boolean show) {
        // The activity's filters button is set to state 2 while the panel is shown and to state 1
        // while it is hidden. The filter list scrolls back to its first entry each time it opens.
        filtersLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (getActivity() != null)
            ((ExplorerActivity) getActivity()).showFiltersButton(show ? 2 : 1);
        if (show)
            ((RecyclerView) filtersLayout.findViewById(R.id.filters_list)).scrollToPosition(0);
    }

    @Override
    public void likePost(int postId, AbstractPostHolder holder) {
        commonPostActionsPresenter.likePost(postId, holder, CommonPostActionsPresenter.ORIG_LIST);
    }

    @Override
    public void sharePost(int postId) {
        // The post is found through the presenter by its id before it is shared.
        commonPostActionsPresenter.sharePost(explorerPresenter.searchPost(postId), getContext(), CommonPostActionsPresenter.ORIG_LIST);
    }

    @Override
    public void onPostUserClick(String nickname) {
        explorerPresenter.onUserClick(nickname);
    }

    @Override
    public void onVoteClick(int postId, int option) {
        commonPostActionsPresenter.voteOptionChoice(explorerPresenter.searchPost(postId), option);
    }

    @Override
    public void onSaveClick(int postId) {
        // The save dialog is started with the activity and the post id, and the save is logged as
        // a "List" event.
        SavePostDialog.newInstance((LTMActivity) getActivity(), postId);
        AppApplication.logEvent("List", "Save");
    }

    @Override
    public void onPostClick(int postId, boolean commentAction) {
        explorerPresenter.onPostClick(postId, commentAction);
    }

    @Override
    public void onExplorerClick() {
        // This fragment is already visible
    }

    @Override
    public void onDrawClick() {
        // Do nothing
    }


    @Override
    public void updatePostLikes(int likePostId, boolean postLiked) {
        // The like count changes by one toward the new state. For example, 4 likes liked again
        // gives 5, and unliked again gives 3. If the presenter finds no post, nothing changes.
        Post post = explorerPresenter.searchPost(likePostId);
        if (post != null) {
            post.setHasLiked(postLiked);
            if (postLiked)
                post.setNumLikes(post.getNumLikes() + 1);
            else
                post.setNumLikes(post.getNumLikes() - 1);

            // Update posts adapter
            for (Post postIterator : postsAdapter.getPosts()) {
                if (postIterator.getId() == post.getId()) {
                    postIterator.setNumLikes(post.getNumLikes());
                    postIterator.setHasLiked(post.hasLiked());
                    break;
                }
            }
            postsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePostVoteResults(int votedPostId, int voteOption, VoteResults results) {
        // The load dialog is closed first, even when the post is not found.
        hideLoadDialog();

        Post post = explorerPresenter.searchPost(votedPostId);
        if (post != null) {
            post.setUserHasVoted(voteOption);
            post.setVotesResults(results);

            // Update posts adapter
            for (Post postIterator : postsAdapter.getPosts()) {
                if (postIterator.getId() == post.getId()) {
                    postIterator.setUserHasVoted(voteOption);
                    postIterator.setVotesResults(results);
                    break;
                }
            }
            postsAdapter.notifyDataSetChanged();
        }
    }

    public void updatePostCommentsCount(int postId, int numComments) {
        // The new count is set as given, not added to the old one, and then copied to the
        // adapter's entry in the same way as likes.
        Post post = explorerPresenter.searchPost(postId);
        if (post != null) {
            post.setNumComments(numComments);

            // Update posts adapter
            for (Post postIterator : postsAdapter.getPosts()) {
                if (postIterator.getId() == post.getId()) {
                    postIterator.setNumComments(numComments);
                    break;
                }
            }
            postsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only onFling does anything. The other callbacks return false or do nothing, and the touch
     * listener ignores the detector's result anyway.
     */
    private class SwipeToHideListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) { }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) { }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            // This is how far the last event lies below the first, and the panel hides only when
            // it is negative, that is on an upward fling.
            float distanceY = motionEvent1.getY() - motionEvent.getY();
            if (distanceY < 0) {
                // The panel keeps its width and shrinks to 10% of its height over 300 ms. It
                // shrinks toward its top-left corner because this constructor puts the pivot at
                // 0,0.
                Animation animation = new ScaleAnimation(1f, 1f, 1f, 0.1f);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel is hidden only once the animation ends, so the shrink stays
                        // visible until then.
                        showFilters(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                filtersLayout.startAnimation(animation);
            }

            // The result does not matter because the touch listener always returns true.
            return false;
        }
    }
}
