/*
 * Loads a user's profile through UserProfileParser and fills the fragment and the shared
 * ProfileBar with it, then serves the actions taken on that profile: report, block or unblock,
 * edit, profile photo upload and opening the linked social accounts. init must be called with a
 * nick before reload does anything. The loading flag keeps a second profile request from starting
 * while one, or a block toggle, is running. Report and the social links read the stored user, so
 * they rely on a profile having loaded first.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.UserBlockToggleParser;
import net.norderio.androidapps.data.net.user.UserImagePostParser;
import net.norderio.androidapps.data.net.user.UserProfileParser;
import net.norderio.androidapps.data.net.user.UserReportParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.ui.fragments.ProfileMainFragment;

public class ProfileMainPresenter extends LTMPresenter implements UserBlockToggleParser.BlockToggleUserListener,
        UserImagePostParser.ImageLoadListener, UserProfileParser.UserProfileListener,
        UserReportParser.ReportUserListener {

    private ProfileMainFragment fragment;

    /**
     * Set while a profile load or block toggle is pending; every result callback for those
     * requests resets it.
     */
    private boolean loading = false;

    private ProfileBar profileBar;
    /**
     * Last successfully loaded profile; null until onLoadProfileComplete receives a non-null
     * profile.
     */
    private LTMUser user;

    /**
     * Whose profile is shown; onLoadForbiddenProfile empties it, which turns later reload calls
     * into no-ops.
     */
    private String nick;

    public ProfileMainPresenter(ProfileMainFragment fragment) {
        this.fragment = fragment;
    }

    public void init(String nick, ProfileBar profileBar) {
        this.nick = nick;
        this.profileBar = profileBar;
    }

    @Override
    public void reload() {

        // Skips when a request is pending or no nick is set. Unlike other presenters, no running
        // parser is cancelled here.
        if (!loading && !TextUtils.isEmpty(nick)) {
            fragment.setLoading(true);

            parser = new UserProfileParser(nick, this);
            parser.execute();

            loading = true;
        }
    }

    public void reportUser(int reason) {
        new UserReportParser(this, user.getNick(), reason).execute();
        AppApplication.logEvent("User", "Main", "Report");
    }

    @Override
    public void userReportComplete() {
        fragment.showReportComplete();
    }

    @Override
    public void userReportError(String message) {
        fragment.showError(message);
    }

    /**
     * Block and unblock send the same toggle request for the given nick; userBlockToggleComplete
     * reports the resulting state.
     */
    public void blockUser(String nick) {
        this.loading = true;
        new UserBlockToggleParser(this, nick).execute();
        AppApplication.logEvent("User", "Main", "Block");
    }

    public void unblockUser(String nick) {
        this.loading = true;
        new UserBlockToggleParser(this, nick).execute();
        AppApplication.logEvent("User", "Main", "Unblock");
    }

    @Override
    public void userBlockToggleComplete(boolean blocked) {
        this.loading = false;
        fragment.showBlockToggleComplete(blocked);
    }

    @Override
    public void userBlockToggleError(String message) {
        this.loading = false;
        fragment.showError(message);
    }

    public void editProfile() {
        Intent intent = new Intent(fragment.getActivity(), ChangeProfileActivity.class);
        fragment.startActivityForResult(intent, 763);
    }

    public void uploadImage(Uri uri) {
        // utilizar el parser UserImagePost
        fragment.showUploadingImage();
        new UserImagePostParser(this, uri).execute();
        AppApplication.logEvent("Profile", "Main", "Change profile photo");
    }

    @Override
    public void imagePostComplete(boolean success, Picture img) {
        // The dialog is hidden before the isAdded check.
        fragment.hideLoadDialog();
        if (fragment.isAdded()) {
            if (!success) {
                fragment.showError(fragment.getString(R.string.error_image_profile_not_changed));
            } else {
                // Cachear la imagen en el usuario y renderizar la imagen
                if (user != null) {
                    user.setImage(img);
                }
                fragment.renderImage();
            }
        }
    }

    public void goToSocialProfile(String type) {
        // Analytics category: "Profile" for the current user's own profile, "User" for anyone
        // else's.
        String category = UserDataSource.me(nick) ? "Profile" : "User";
        switch (type) {
            case "facebook":
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + this.user.getProfileFacebook())));
                AppApplication.logEvent(category, "Main", "Go to Facebook");
                break;
            case "twitter":
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/" + this.user.getProfileTwitter())));
                AppApplication.logEvent(category, "Main", "Go to Twitter");
                break;
            case "instagram":
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + this.user.getProfileInstagram())));
                AppApplication.logEvent(category, "Main", "Go to Instagram");
                break;
            case "snapchat":
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.snapchat.com/add/" + this.user.getProfileSnapchat())));
                AppApplication.logEvent(category, "Main", "Go to Snapchat");
                break;
            case "youtube":
                // A YouTube value starting with "UC" is opened under the channel path; any other
                // value is appended directly to the site root.
                Uri uri = this.user.getProfileYoutube().startsWith("UC") ?
                        Uri.parse("https://www.youtube.com/channel/" + this.user.getProfileYoutube()) :
                        Uri.parse("https://www.youtube.com/" + this.user.getProfileYoutube());
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                AppApplication.logEvent(category, "Main", "Go to Youtube");
                break;
            case "gplus":
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + this.user.getProfileGPlus())));
                AppApplication.logEvent(category, "Main", "Go to Google+");
                break;
        }
    }

    @Override
    public void onLoadProfileComplete(LTMUser profile) {
        this.loading = false;
        fragment.setLoading(false);

        // A null profile closes the whole screen instead of showing an error.
        if (profile == null) {
            fragment.getActivity().finish();
        } else {
            this.user = profile;

            fragment.onPrepareView(profile);

            // poner valores y mostrar profileBar
            profileBar.setVisibility(View.VISIBLE);
            profileBar.setNumPosts(profile.getNumberPosts());
            profileBar.setNumFollowers(profile.getNumberFollowers());
            profileBar.setNumFollowing(profile.getNumberFollowing());
            profileBar.setNumMedals(profile.getNumberMedals());

            parser = null;

            // When the loaded profile is the current user's, the app-wide following count is
            // refreshed with it.
            if (UserDataSource.me(profile.getNick())) {
                AppApplication.setNumberFollowing(profile.getNumberFollowing());
            }
        }
    }

    @Override
    public void onLoadProfileError(String errorMessage) {
        this.loading = false;

        fragment.setLoading(false);
        fragment.showError(errorMessage);
        parser = null;
    }

    @Override
    public void onLoadBlockedProfile(String confirmationMessage) {
        this.loading = false;

        fragment.setLoading(false);
        fragment.showUnblockUser(confirmationMessage);
        parser = null;
    }

    @Override
    public void onLoadForbiddenProfile(String message) {
        this.loading = false;

        fragment.setLoading(false);
        this.nick = "";
        fragment.showForbiddenProfileError(message);
        parser = null;
    }

    @Override
    public void onLoadProfileNonExistent() {
        this.loading = false;

        fragment.setLoading(false);
        fragment.showNoExists();
        parser = null;
    }

}
