/*
 * Shows the notification list with pull-to-refresh, backed by a NotificationsPresenter that is
 * created in onActivityCreated and started again on each resume. notificationsLoaded, showError
 * and setLoading update the screen with a list, an error message or the loading state. Row taps go
 * back to the presenter by position, and its parser is cancelled when the fragment stops.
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
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Notification;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.adapters.NotificationAdapter;
import net.norderio.androidapps.ui.custom_views.CustomVerticalDividerItemDecoration;
import net.norderio.androidapps.ui.presenters.NotificationsPresenter;

public class NotificationsFragment extends LTMFragment implements
        SwipeRefreshLayout.OnRefreshListener, NotificationAdapter.OnNotificationClickListener {

    private NotificationsPresenter presenter;
    private RecyclerView notificationsList;
    private SwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When checkIfNeedsLogin reports true, no view is returned and nothing below runs, so the
        // fields set here stay null.
        if (checkIfNeedsLogin())
            return null;

        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        notificationsList = (RecyclerView) rootView.findViewById(R.id.notifications_list);
        notificationsList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        notificationsList.addItemDecoration(new CustomVerticalDividerItemDecoration(getContext()));
        notificationsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh works only while the first row is fully visible. Once the list
                // is scrolled down, that position is above 0, so a downward drag scrolls the list
                // instead of starting a reload.
                refreshLayout.setEnabled(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter exists from here on, and onResume, which the framework calls after this,
        // relies on it.
        presenter = new NotificationsPresenter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onStop() {
        // Cancels the presenter's parser before the fragment leaves the screen; the next onResume
        // starts the presenter again.
        presenter.cancelParser();
        super.onStop();
    }

    @Override
    public void onRefresh() {
        presenter.reload();
    }

    public void notificationsLoaded(ArrayList<Notification> notifications) {
        RecyclerView view = (RecyclerView) rootView.findViewById(R.id.notifications_list);
        // A null or empty list shows the empty message in place of rows, and any other list hides
        // it.
        if (notifications == null || notifications.size() == 0) {
            rootView.findViewById(R.id.empty_layout_text).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(R.string.notifications_empty);
        } else {
            rootView.findViewById(R.id.empty_layout_text).setVisibility(View.GONE);
        }

        // The adapter and its click listener are set up only on the first load, then reused by
        // every later load.
        if (view.getAdapter() == null) {
            view.setAdapter(new NotificationAdapter());
            ((NotificationAdapter) view.getAdapter()).setOnItemClickListener(this);
        }

        view.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        ((NotificationAdapter) view.getAdapter()).setNotifications(notifications);
        // The new list replaces the adapter's rows and the whole list is redrawn.
        view.getAdapter().notifyDataSetChanged();
        // getActivity is null once the fragment is detached, so the badge is only cleared while
        // the fragment is attached.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setNotificationBadge(false);
    }

    @Override
    public void showError(String errorMessage) {
        // Errors reuse the empty-message view, and rows already in the list are left as they are.
        rootView.findViewById(R.id.empty_layout_text).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(errorMessage);

    }

    @Override
    public void onItemClick(int position) {
        // Clicks that arrive after the fragment is detached from its activity are dropped.
        if (getActivity() != null)
            presenter.itemClick(position);
    }

    public void setLoading(boolean loading) {
        refreshLayout.setRefreshing(loading);
    }

    public void goToTop() {
        notificationsList.scrollToPosition(0);
    }
}
