/*
 * Shows the full medal catalogue for a user with the medals they earned marked. The constructor
 * reads every medal from DbHelper once; ProfileMedalsParser then returns the ids the user has
 * earned plus the profile, each matching catalogue medal is flagged as achieved, and the counters
 * on the parent ProfileFragment's ProfileBar are refreshed. The fragment must be a child of
 * ProfileFragment for that cast to succeed.
 */
package net.norderio.androidapps.ui.presenters;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.ProfileMedalsParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.ProfileMedalsFragment;

public class ProfileMedalsPresenter extends LTMPresenter implements ProfileMedalsParser.ProfileMedalsListener {

    private ProfileMedalsFragment fragment;

    private String nick;

    /**
     * Local catalogue; the achieved flags set on its entries are passed to the fragment and read
     * by onClick.
     */
    private ArrayList<Medal> medals;

    public ProfileMedalsPresenter(ProfileMedalsFragment fragment, String nick) {
        this.fragment = fragment;
        this.nick = nick;

        this.medals = DbHelper.readMedals(AppApplication.getContext());
    }

    @Override
    public void reload() {
        fragment.setLoading(true);

        cancelParser();
        parser = new ProfileMedalsParser(this, nick);
        parser.execute();
    }

    /**
     * position indexes the same catalogue list passed to medalsLoaded, so it has to match the
     * order the fragment displays.
     */
    public void onClick(int position) {
        fragment.showMedal(medals.get(position));
        AppApplication.logEvent(UserDataSource.me(nick) ? "Profile" : "User", "Medals");
    }

    @Override
    public void onLoadComplete(ArrayList<Integer> achievedMedals, LTMUser profile) {
        // For each earned id, scans the catalogue until the first medal with that id. Example: ids
        // 3 and 7 flag the catalogue entries with ids 3 and 7, and an id with no catalogue entry
        // is skipped.
        for (Integer medalId : achievedMedals) {
            for (Medal medal : medals) {
                if (medal.getId() == medalId) {
                    medal.setAchieved(true);
                    break;
                }
            }
        }

        fragment.medalsLoaded(medals);

        // Actualizar los contadores del ProfileBar
        ProfileBar profileBar = ((ProfileFragment) fragment.getParentFragment()).getProfileBar();
        profileBar.setNumPosts(profile.getNumberPosts());
        profileBar.setNumFollowers(profile.getNumberFollowers());
        profileBar.setNumFollowing(profile.getNumberFollowing());
        profileBar.setNumMedals(profile.getNumberMedals());

        parser = null;
    }

    @Override
    public void onLoadError(String message) {
        fragment.showError(message);
        parser = null;
    }

}
