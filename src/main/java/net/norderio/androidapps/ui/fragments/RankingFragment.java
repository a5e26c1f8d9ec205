/*
 * Shows one ranking, either users or posts, in a vertical list with pull-to-refresh, driven by a
 * RankingPresenter passed in from outside. init must run before the view is used. It stores the
 * type and registers this fragment with the presenter: as the users fragment when type is 0, and
 * as the posts fragment otherwise. renderItems and hideLoading are the callbacks that end a
 * loading state. Item taps go back to the presenter as goToUser or goToPost by the same type rule.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.RankingItem;
import net.norderio.androidapps.ui.adapters.RankingAdapter;
import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.presenters.RankingPresenter;

public class RankingFragment extends LTMFragment implements SwipeRefreshLayout.OnRefreshListener, RankingAdapter.RankingListener {
    private SwipeRefreshLoading refreshLayout;
    private RecyclerView rankingList;
    protected RankingPresenter presenter;
    /**
     * 0 selects the users ranking, and any other value the posts ranking.
     */
    protected int type;

    public void init(int type, RankingPresenter presenter) {
        this.type = type;
        this.presenter = presenter;
        if(type == 0) {
            presenter.setFragmentUsers(this);
        } else {
            presenter.setFragmentPosts(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
        refreshLayout = (SwipeRefreshLoading)rootView.findViewById(R.id.swipable_refresh);
        rankingList = (RecyclerView)rootView.findViewById(R.id.ranking_list);
        rankingList.setLayoutManager(new LinearLayoutManager(rankingList.getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is created, and its listener set, only when the list does not already have
        // one.
        if(rankingList.getAdapter() == null) {
            rankingList.setAdapter(new RankingAdapter());
            ((RankingAdapter)rankingList.getAdapter()).setListener(this);
        }
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        rankingList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is fully visible, so a drag
                // from mid-list scrolls instead of refreshing.
                refreshLayout.setEnabled(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Shows the spinner at once; renderItems or hideLoading turn it off again.
        refreshLayout.setRefreshing(true);
        presenter.reload();
    }

    /**
     * Replaces every item rather than appending, hides the initial loading layout and stops the
     * spinner.
     */
    public void renderItems(ArrayList<RankingItem> items) {
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        ((RankingAdapter)rankingList.getAdapter()).setItems(items);
        rankingList.getAdapter().notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(int index) {
        // Uses the same type rule as init: 0 opens the user at this list index, and any other type
        // opens the post.
        if(type == 0) {
            presenter.goToUser(index);
        } else {
            presenter.goToPost(index);
        }
    }

    public void hideLoading() {
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }
}
