/*
 * Shows the rewards catalogue with the user's point balance above it, and supports
 * pull-to-refresh. The presenter is created with the fragment, asked to load on every onResume and
 * on each pull, and hands results back through rewardsLoaded, which fills the header, toggles the
 * empty and loading layouts and refreshes the list adapter; its pending work is cancelled in
 * onStop. Tapping a reward passes its position to the presenter, and a redeemed result coming back
 * reloads the list and shows any pending points.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.adapters.RewardAdapter;
import net.norderio.androidapps.ui.presenters.RewardsPresenter;
import net.norderio.androidapps.utils.UIUtils;

public class RewardsFragment extends LTMFragment implements SwipeRefreshLayout.OnRefreshListener, RewardAdapter.OnRewardClickListener
{
    /**
     * Created at field initialisation, so it exists before any view and lives as long as this
     * fragment instance.
     */
    private RewardsPresenter presenter = new RewardsPresenter(this);
    private SwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_rewards, container, false);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        RecyclerView rewardList = (RecyclerView)rootView.findViewById(R.id.rewards_list);
        rewardList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        rewardList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Pull-to-refresh is only allowed when the first item is fully visible: at the top
                // the position is 0 and refresh is enabled, while after scrolling it becomes, say,
                // 3 and a downward drag scrolls the list instead.
                refreshLayout.setEnabled(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        presenter.onResume();
    }

    @Override
    public void onStop()
    {
        // Asks the presenter to cancel its pending work before the fragment finishes stopping.
        presenter.cancelParser();

        super.onStop();
    }

    public void rewardsLoaded(ArrayList<Reward> rewardList, int userPoints)
    {
        // Stops the spinner whether or not the fragment is still added, so a pull never leaves it
        // spinning.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipable_refresh);

        if (refresh.isRefreshing())
        {
            refresh.setRefreshing(false);
        }

        // Results can arrive after the fragment has been detached, and getString would throw then,
        // so everything below is skipped.
        if (isAdded())
        {
            if (UserDataSource.isLogged())
            {
                String points = getString(R.string.rewards_you_have_points, UIUtils.formatNumber(userPoints, UIUtils.NUMBER_DOTS));
                // Html.fromHtml(String) is deprecated from API 24, so the flagged form with legacy
                // mode is used there and the old call below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    ((TextView)rootView.findViewById(R.id.user_points_text)).setText(Html.fromHtml(points, Html.FROM_HTML_MODE_LEGACY));
                }
                else
                {
                    ((TextView)rootView.findViewById(R.id.user_points_text)).setText(Html.fromHtml(points));
                }
            }
            else
            {
                ((TextView)rootView.findViewById(R.id.user_points_text)).setText(R.string.rewards_explanation);
            }

            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);

            // A null or empty list hides the whole refresh container, list included, and shows the
            // empty layout instead.
            if (rewardList == null || rewardList.size() == 0)
            {
                rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.swipable_refresh).setVisibility(View.GONE);
            }
            else
            {
                rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.swipable_refresh).setVisibility(View.VISIBLE);
            }

            RecyclerView rewardsView = (RecyclerView)rootView.findViewById(R.id.rewards_list);

            // The adapter is created on the first result and reused afterwards, so the click
            // listener is only set once.
            if (rewardsView.getAdapter() == null) // First load, set the adapter
            {
                rewardsView.setAdapter(new RewardAdapter());
                ((RewardAdapter)rewardsView.getAdapter()).setOnItemClickListener(this);
            }

            // The adapter's own list is cleared and refilled in place: with 5 rewards shown and 3
            // arriving, it ends with those 3, and a null list leaves it empty.
            ArrayList<Reward> shownRewards = ((RewardAdapter)rewardsView.getAdapter()).getRewards();

            shownRewards.clear();

            if (rewardList != null)
            {
                for (Reward currentReward : rewardList)
                {
                    shownRewards.add(currentReward);
                }
            }

            rewardsView.getAdapter().notifyDataSetChanged(); // Refresh the reward list
        }
    }

    @Override
    public void onRefresh()
    {
        // The spinner is switched on here and off again in rewardsLoaded; onActivityResult also
        // calls this.
        presenter.reload();
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onItemClick(int position)
    {
        presenter.goToRewardDetail(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a redeemed result for the redeem request triggers anything; other results are
        // ignored.
        if (requestCode == RewardsPresenter.REDEEM_REQUEST_CODE && resultCode == RewardsPresenter.REDEEM_RESULT_REDEEMED)
        {
            onRefresh(); // Refresh the reward list

            if (data != null && data.hasExtra("pendingPoints")) // Show the pending points if there are any
            {
                UIUtils.showPoints((Points)data.getParcelableExtra("pendingPoints"), (LTMActivity)getActivity());
            }
        }
    }
}
