/*
 * Shows a user's posts in a three-column grid that loads more as it is scrolled down, with
 * pull-to-refresh and an empty-state message. Each downward scroll reports visible, total and
 * first-visible counts to the presenter's listScroll. appendPosts adds each new page to the
 * adapter's list, and clearPosts empties it without redrawing. The presenter is built in
 * onActivityCreated from the inherited nick, cancelled in onStop and reloaded on a pull. Post taps
 * go through onPostClick to the presenter's onClick.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.adapters.ProfilePostsAdapter;
import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.presenters.ProfilePostsPresenter;

public class ProfilePostsFragment extends AbstractProfileFragment {
    private final int columnCount = 3;
    private RecyclerView postsList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_posts, container, false);
        layout = (SwipeRefreshLoading) rootView.findViewById(R.id.swipable_refresh);
        postsList = (RecyclerView)rootView.findViewById(R.id.posts_list);
        postsList.setLayoutManager(new GridLayoutManager(postsList.getContext(), columnCount));
        postsList.setAdapter(new ProfilePostsAdapter());
        ((ProfilePostsAdapter)postsList.getAdapter()).setListener(this);
        postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls report counts, so scrolling back up never asks for another
                // page.
                if(dy > 0) {
                    // Counts the item views the layout manager currently holds; in a grid that is
                    // every cell of the attached rows, so 4 rows of 3 give 12.
                    int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    ((ProfilePostsPresenter)presenter).listScroll(visibleItemCount, totalItemCount, firstVisibleItem);
                }
                // Pull-to-refresh is enabled only while the first post is fully visible, so a drag
                // from mid-list scrolls instead of refreshing.
                layout.setEnabled(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        layout.setOnRefreshListener(this);
        layout.setColorSchemeResources(R.color.colorPrimaryDark);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new ProfilePostsPresenter(this, nick);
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

    /**
     * Adds to the existing list instead of replacing it, so pages accumulate. The empty message is
     * hidden and the list shown in case showEmptyDataText ran earlier.
     */
    public void appendPosts(ArrayList<Post> posts) {
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        ((ProfilePostsAdapter)postsList.getAdapter()).getPosts().addAll(posts);
        postsList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter; the grid changes only at the next notifyDataSetChanged, such as
     * the one in appendPosts.
     */
    public void clearPosts() {
        ((ProfilePostsAdapter)postsList.getAdapter()).getPosts().clear();
    }

    public void onPostClick(final int index) {
        ((ProfilePostsPresenter)presenter).onClick(index);
    }

    public void showEmptyDataText() {
        // isAdded guards the getString calls, which need the fragment attached to an activity. The
        // text differs for the signed-in user's own profile, as UserDataSource.me(nick) reports,
        // and for another user's, whose nick goes into the string.
        if(isAdded()) {
            ((TextView)rootView.findViewById(R.id.empty_data_view)).setText(UserDataSource.me(nick)?getString(R.string.profile_no_posts):getString(R.string.profile_no_posts_other,nick));
            layout.setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_data_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Jumps straight to the first post without a smooth scroll.
     */
    public void goToTop() {
        postsList.scrollToPosition(0);
    }
}
