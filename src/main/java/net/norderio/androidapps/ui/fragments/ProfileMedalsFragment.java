/*
 * Shows a user's medals in a four-column grid with pull-to-refresh, and opens a dialog for a
 * tapped medal. onCreateView builds the grid, and onActivityCreated builds the presenter from the
 * inherited nick. medalsLoaded and showMedal are the callbacks that put the presenter's results on
 * screen. A tap travels from the adapter to onMedalClick and then to the presenter's onClick by
 * index. onStop cancels the presenter's parser, and a pull on the refresh layout asks it to
 * reload.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.adapters.ProfileMedalsAdapter;
import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.presenters.ProfileMedalsPresenter;

public class ProfileMedalsFragment extends AbstractProfileFragment {

    private RecyclerView medalsList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_medals, container, false);
        layout = (SwipeRefreshLoading) rootView.findViewById(R.id.swipable_refresh);
        medalsList = (RecyclerView)rootView.findViewById(R.id.medals_list);
        // Four medals per row; the scroll listener below casts this manager to
        // LinearLayoutManager, which works because GridLayoutManager extends it.
        medalsList.setLayoutManager(new GridLayoutManager(medalsList.getContext(), 4));
        medalsList.setAdapter(new ProfileMedalsAdapter());
        ((ProfileMedalsAdapter)medalsList.getAdapter()).setListener(this);
        layout.setOnRefreshListener(this);
        layout.setColorSchemeResources(R.color.colorPrimaryDark);
        medalsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is allowed only while the first item is fully visible, so a
                // downward drag mid-grid scrolls instead of refreshing; with item 4 at the top,
                // for example, the layout is disabled.
                layout.setEnabled(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onRefresh and onMedalClick use the presenter without a null check, so they need this
        // call to have run first.
        presenter = new ProfileMedalsPresenter(this,nick);
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            // The null check covers a stop that comes before onActivityCreated has built the
            // presenter.
            presenter.cancelParser();
        }
        super.onStop();
    }

    @Override
    public void onRefresh() {
        presenter.reload();
    }

    public void onMedalClick(final int index) {
        ((ProfileMedalsPresenter)presenter).onClick(index);
    }

    /**
     * Replaces the adapter's whole list rather than appending to it, and stops the refresh
     * spinner.
     */
    public void medalsLoaded(ArrayList<Medal> medals) {
        layout.setVisibility(View.VISIBLE);
        layout.setRefreshing(false);
        ((ProfileMedalsAdapter)medalsList.getAdapter()).setMedals(medals);
        medalsList.getAdapter().notifyDataSetChanged();
        // Refresh stays disabled until a scroll event with the first item fully visible turns it
        // back on in the listener above.
        layout.setEnabled(false);
    }

    public void showMedal(Medal medal) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_medal, null);
        ((TextView)view.findViewById(R.id.medal_title)).setText(medal.getName());
        ((TextView)view.findViewById(R.id.medal_content)).setText(medal.getDescription());
        medal.getImage().fillWithPicasso((ImageView)view.findViewById(R.id.medal_image), 0, 0, EnumSet.noneOf(Picture.Flag.class), null);
        // An unachieved medal shows a faded image at alpha 0.2 with no trophy; an achieved one
        // shows the image at full opacity with the trophy visible.
        if(medal.isAchieved()) {
            view.findViewById(R.id.medal_image).setAlpha(1.0f);
            view.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.medal_image).setAlpha(0.2f);
            view.findViewById(R.id.medal_trophy).setVisibility(View.GONE);
        }
        alert.setView(view);
        AlertDialog alertDialog = alert.create();
        // Window animations are set on the created dialog before show, so the entry already uses
        // the medal style.
        alertDialog.getWindow().setWindowAnimations(R.style.MedalDialogAnimation);
        alertDialog.show();
    }
}
