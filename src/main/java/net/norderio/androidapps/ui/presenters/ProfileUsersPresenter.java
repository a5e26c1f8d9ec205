/*
 * Pages through the follower or following list of a profile, chosen by mode. reload starts at page
 * 1, listScroll fetches the next page near the list end, and the parser answers through
 * onLoadComplete or onLoadError. The loading and reachedEnd flags allow one request at a time and
 * stop requests after an empty page. The first page also updates the parent ProfileFragment's
 * ProfileBar. Tapping a user opens either the viewer's own profile tab or that user's screen.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.ProfileUsersParser;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.ProfileUsersFragment;
import net.norderio.androidapps.utils.UIUtils;

public class ProfileUsersPresenter extends LTMPresenter implements ProfileUsersParser.ProfileUsersListener {

    private ProfileUsersFragment fragment;

    private int page;
    private boolean loading = false, reachedEnd = false;

    /**
     * mode is passed to the parser and also picks the analytics label: "following" logs Following,
     * and any other value logs Followers.
     */
    private String mode, nick;
    private ArrayList<LTMSimpleUser> users;

    public ProfileUsersPresenter(ProfileUsersFragment fragment, String mode, String nick){
        this.fragment = fragment;
        this.mode = mode;
        this.nick = nick;
    }



    @Override
    public void reload(){
        // A reload while a page is still loading is ignored.
        if(!loading){
            reachedEnd = false;
            page = 1;
            users = new ArrayList<>();

            loadPage();
        }
    }


    private void loadPage(){
        loading = true;

        fragment.setLoading(true);
        parser = new ProfileUsersParser(this, mode, nick, page);
        parser.execute();
    }


    public void listScroll(int visibleItemCount, int totalItemCount, int pastVisibleItems){
        if(!loading && !reachedEnd){
            // Fires when the last visible row comes within SCROLL_LIMIT rows of the loaded total;
            // e.g. 10 visible plus 35 scrolled past gives 45, compared with 50 loaded minus
            // SCROLL_LIMIT.
            if((visibleItemCount + pastVisibleItems) >= (totalItemCount - UIUtils.SCROLL_LIMIT)){
                loading = true;
                page++;
                loadPage();
            }
        }
    }


    public void onClick(String nick) {

        // Nothing happens when the fragment has no activity attached.
        if(fragment.getActivity() != null) {
            // The viewer's own nick opens MainActivity on the profile tab instead of a separate
            // user screen.
            if(UserDataSource.me(nick)) {
                Intent i = new Intent(fragment.getActivity(), MainActivity.class);
                i.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                fragment.startActivity(i);
            } else {
                Intent i = new Intent(fragment.getActivity(), UserActivity.class);
                i.putExtra("nick", nick);
                fragment.getActivity().startActivityForResult(i, C.REQUEST_DONE_ACTIONS);
            }

            AppApplication.logEvent("Profile", mode.equals("following") ? "Following" : "Followers", "Go to user");
        }
    }



    @Override
    public void onLoadComplete(ArrayList<LTMSimpleUser> users, LTMUser userInfo) {
        // Page 1 refreshes the profile totals and clears old rows from the fragment.
        if(page == 1){

            ProfileBar profileBar = ((ProfileFragment)fragment.getParentFragment()).getProfileBar();
            profileBar.setNumPosts(userInfo.getNumberPosts());
            profileBar.setNumFollowers(userInfo.getNumberFollowers());
            profileBar.setNumFollowing(userInfo.getNumberFollowing());
            profileBar.setNumMedals(userInfo.getNumberMedals());

            fragment.clearUsers();
        }


        // An empty page marks the end, and listScroll then asks for nothing more until reload.
        reachedEnd = users.isEmpty();
        if(!reachedEnd){
            this.users.addAll(users);
            fragment.appendUsers(users);
        }


        loading = false;

        fragment.setLoading(false);
        // The isAdded check keeps the empty text off a fragment that is no longer attached.
        if(page == 1 && users.isEmpty() && fragment.isAdded())
            fragment.showEmptyDataText();

        parser = null;
    }

    @Override
    public void onLoadError(String errorMessage) {
        loading = false;
        // Undoes the increment from listScroll so the next scroll asks for the same page; after a
        // failed page 1 that scroll asks for page 1 again.
        page--;
        fragment.showError(errorMessage);

        parser = null;
    }
}
