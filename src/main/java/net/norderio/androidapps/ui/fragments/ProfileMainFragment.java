/*
 * Shows one user's profile screen and sends that screen's actions back to the presenters.
 * ProfileMainPresenter loads the user and passes it to onPrepareView, which caches it in
 * profileUser and redraws every section from it. Clicks on those sections go back to
 * ProfileMainPresenter (edit, block, report, social links, upload), to the FollowPresenter that
 * the parent ProfileFragment supplies, or to ImagesPresenter for picking a picture.
 * onActivityCreated must run before any listener fires, because it creates imagesPresenter and
 * takes followPresenter from the parent. Permission and activity results are routed to
 * imagesPresenter, whose loadImage callback starts the upload; the block, forbidden and not-found
 * dialogs end by finishing the host activity.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.ExtraAttribute;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.adapters.CircleTransformation;
import net.norderio.androidapps.ui.custom_views.FollowButton;
import net.norderio.androidapps.ui.custom_views.SwipeRefreshLoading;
import net.norderio.androidapps.ui.dialogs.SpinnerAuxDialog;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.ImagesPresenter;
import net.norderio.androidapps.ui.presenters.ProfileMainPresenter;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

/**
 * Besides the profile base class, it is the listener for the report-cause spinner dialog and the
 * view that ImagesPresenter calls for permission prompts, snackbars, errors and the picked photo;
 * presenter, rootView, layout and nick are inherited fields, not declared here.
 */
public class ProfileMainFragment extends AbstractProfileFragment implements SpinnerAuxDialog.SpinnerAuxDialogListener, ImagesPresenter.ImageViewInterface {
    /**
     * Belongs to the parent ProfileFragment and is only borrowed here; it stays null until
     * onActivityCreated, so the follow click listener relies on that having run.
     */
    private FollowPresenter followPresenter;
    /**
     * The last user passed to onPrepareView, or null before the first load. Every render helper
     * reads this field rather than taking a parameter, and none checks it for null, so they may
     * only run after onPrepareView has set it.
     */
    private LTMUser profileUser;
    /**
     * Stays null until onActivityCreated, which is why onActivityResult checks it before
     * forwarding.
     */
    private ImagesPresenter imagesPresenter = null;

    /**
     * The presenter is created at construction, so it already exists before any lifecycle callback
     * that reads it.
     */
    public ProfileMainFragment() {
        presenter = new ProfileMainPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_profile_main, container, false);
        layout = (SwipeRefreshLoading) rootView.findViewById(R.id.swipable_refresh);
        // A pull-to-refresh gesture calls onRefresh, which asks the presenter to reload the
        // profile.
        layout.setOnRefreshListener(this);
        layout.setColorSchemeResources(R.color.colorPrimaryDark);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picture is requested square, matching the circular crop used when the avatar is
        // drawn.
        imagesPresenter = new ImagesPresenter(this, getActivity());
        imagesPresenter.setSquarePicture(true);
        // The casts require this fragment to be a child of ProfileFragment; any other parent
        // throws ClassCastException. The presenter is initialised last, once both helper
        // presenters exist.
        followPresenter = ((ProfileFragment)getParentFragment()).getFollowPresenter();
        ((ProfileMainPresenter)presenter).init(nick, ((ProfileFragment)getParentFragment()).getProfileBar());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is drawn before the first load. After that, each resume redraws from the cached
        // user without reloading it from the presenter.
        if (profileUser != null) {
            onPrepareView(profileUser);
        }
    }

    /**
     * Entry point for a loaded user. If the fragment is detached it returns before caching the
     * user, so nothing changes. The user is stored first because all the helpers called below read
     * profileUser.
     */
    public void onPrepareView(LTMUser user) {
        if (getActivity() == null) return;

        profileUser = user;
        rootView.setVisibility(View.VISIBLE);
        // Makes the host activity rebuild its options menu, which may depend on the user just
        // shown.
        getActivity().invalidateOptionsMenu();
        ((TextView) rootView.findViewById(R.id.user_name)).setText("@"+user.getNick());

        // These helpers are independent of one another. Each one sets visibility in both of its
        // branches, so a redraw for a different user clears what the previous user showed.
        renderPointsLayoutBar();

        renderFollowButton();

        renderSocialButons();

        renderReportAndBlockButtons();

        renderInviteButton();
        //Show user image
        if (user.hasImage()) {
            // An own (editable) profile and another user's profile get different tap actions on
            // the avatar, chosen inside each of these two methods.
            renderImage();
        } else {
            showPlaceholderImage();
        }

        //Show bio
        TextView bioView = (TextView) rootView.findViewById(R.id.extra_bio);
        // There are three outcomes. A non-empty bio is shown left-aligned in text colour. An empty
        // bio on the viewer's own profile shows a centred hint asking them to complete it. Anyone
        // else's empty bio is hidden. Colour and gravity are set in both visible branches because
        // the same TextView is reused across redraws.
        if (user.getBio() != null && !user.getBio().isEmpty()) {
            bioView.setText(user.getBio());
            bioView.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
            bioView.setGravity(Gravity.LEFT);
            bioView.setVisibility(View.VISIBLE);
        } else if (UserDataSource.me(user.getNick())) {
            bioView.setText(getString(R.string.profile_complete_info));
            bioView.setTextColor(ContextCompat.getColor(getContext(), R.color.hint));
            bioView.setGravity(Gravity.CENTER);
            bioView.setVisibility(View.VISIBLE);
        } else {
            bioView.setVisibility(View.GONE);
        }

        //Show extra data
        if (user.getProfileWebsite() != null && !user.getProfileWebsite().isEmpty()) {
            // The website row is shown and made clickable only for a non-null, non-empty value.
            rootView.findViewById(R.id.extra_url).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.extra_url)).setText(user.getProfileWebsite());
            rootView.findViewById(R.id.extra_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is read back from the TextView at click time, so what opens is the
                    // displayed text, not a value kept from this render. One without a scheme is
                    // opened as http, and a URL that no app opens does nothing.
                    String url = ((TextView) rootView.findViewById(R.id.extra_url)).getText().toString();
                    if (Uri.parse(url).getScheme() == null) url = "http://" + url;
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        //No app opens this URL
                    }
                }
            });
        } else {
            // No website means the row is removed from the layout, not just blanked.
            rootView.findViewById(R.id.extra_url).setVisibility(View.GONE);
        }

        //Show city
        if (user.getCity() != null && !user.getCity().isEmpty()) {
            // The whole city layout is toggled, not just its text, so its icon or label goes with
            // it.
            rootView.findViewById(R.id.user_city_layout).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.user_city)).setText(user.getCity());
        } else {
            rootView.findViewById(R.id.user_city_layout).setVisibility(View.GONE);
        }

        //Show extra attributes
        if (user.getExtraAttributes() != null && user.getExtraAttributes().size()>0){
            // Rows are cleared before they are rebuilt, so drawing the same populated user twice
            // does not duplicate them.
            ViewGroup group = (ViewGroup) rootView.findViewById(R.id.profile_additional_data_layout);
            group.removeAllViews();

            // The flag flips only when a row is actually added, so the stripes alternate among
            // visible rows. For values "", "a", "b", the row for "a" is plain and the row for "b"
            // is tinted.
            boolean odd = false;
            for (ExtraAttribute attribute : user.getExtraAttributes()){
                // TextUtils.isEmpty is true for both null and "", so attributes without a value
                // get no row.
                if (!TextUtils.isEmpty(attribute.getValue())) {
                    // Inflating against the group with attach set to false gives the row the
                    // group's layout params; it is added explicitly further down.
                    View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.row_profile_additional_data, group, false);
                    ((TextView) rowView.findViewById(R.id.profile_additional_data_label)).setText(attribute.getLabel());
                    ((TextView) rowView.findViewById(R.id.profile_additional_data_value)).setText(attribute.getValue());
                    if (odd) {
                        rowView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.extraAttributeBackground));
                    }
                    odd = !odd;
                    group.addView(rowView);
                }
            }

        }
    }

    /**
     * For an editable profile, it loads the add-avatar drawable and makes a tap open the
     * camera/gallery chooser. Otherwise it loads the plain avatar and sets no listener here. Both
     * images are resized to userimg_dimen and cut into a circle.
     */
    public void showPlaceholderImage() {
        Picasso.with(rootView.getContext()).load(
                profileUser.canEdit() ? R.drawable.avatar_add : R.drawable.avatar)
                .resizeDimen(R.dimen.userimg_dimen, R.dimen.userimg_dimen)
                .transform(new CircleTransformation())
                .into((ImageView) rootView.findViewById(R.id.user_image));
        if (profileUser.canEdit()) {
            rootView.findViewById(R.id.user_image).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIUtils.showCameraGalleryChooser(getActivity(), imagesPresenter);
                        }
                    });
        }
    }

    /**
     * Draws the user's picture at user_img_dimen_big, centre-cropped and circular. On the viewer's
     * own profile, a tap opens the picture chooser; on anyone else's, a tap shows the picture
     * zoomed.
     */
    public void renderImage() {
        profileUser.getImage().fillWithPicasso(
                (ImageView) rootView.findViewById(R.id.user_image),
                R.dimen.user_img_dimen_big,
                R.dimen.user_img_dimen_big,
                EnumSet.of(Picture.Flag.DIMEN_ID, Picture.Flag.CENTERCROP, Picture.Flag.CIRCLE),
                null
        );
        //If its my profile go to gallery chooser
        if (profileUser.canEdit()) {
            rootView.findViewById(R.id.user_image).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIUtils.showCameraGalleryChooser(getActivity(), imagesPresenter);
                        }
                    });
        }
        //If not mine open image
        else {
            rootView.findViewById(R.id.user_image).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The HD image is zoomed when the user has one; otherwise it falls
                            // back to the normal image.
                            if (profileUser.hasImageHD())
                                ((ProfileFragment) getParentFragment()).showZoomedImage(profileUser.getImageHD());
                            else
                                ((ProfileFragment) getParentFragment()).showZoomedImage(profileUser.getImage());
                        }
                    }
            );

        }
    }

    /**
     * Changes only the button's displayed state; profileUser is not updated here.
     */
    public void setFollowButton(boolean following){
        ((FollowButton) rootView.findViewById(R.id.follow_button)).setFollowing(following);
    }

    /**
     * An editable profile shows the edit button and hides follow. Any other profile hides edit and
     * shows follow only while the "follow" feature is active, with its state taken from the loaded
     * user.
     */
    public void renderFollowButton() {
        if (profileUser.canEdit()) {
            rootView.findViewById(R.id.follow_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.edit_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).editProfile();
                        }
                    });
        } else {
            rootView.findViewById(R.id.edit_button).setVisibility(View.GONE);
            //If not mine show follow button
            if (AppApplication.isFeatureActive("follow")) {
                rootView.findViewById(R.id.follow_button).setVisibility(View.VISIBLE);
                ((FollowButton) rootView.findViewById(R.id.follow_button)).setFollowing(profileUser.getFollowing());
                rootView.findViewById(R.id.follow_button).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The follow request, with the origin constant ORIG_USER_MAIN, is
                                // handed to the presenter shared with the parent fragment.
                                followPresenter.followUser(profileUser, FollowPresenter.ORIG_USER_MAIN);
                            }
                        }
                );
            }
            else {
                rootView.findViewById(R.id.follow_button).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The invite row appears only on the viewer's own profile; its button opens
     * InviteFriendsActivity.
     */
    private void renderInviteButton() {
        if (profileUser.canEdit()) {
            rootView.findViewById(R.id.invite_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.invite_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), InviteFriendsActivity.class));
                        }
                    }
            );
        } else {
            rootView.findViewById(R.id.invite_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Report and block are offered only on other users' profiles. A logged-out viewer who taps
     * either gets the login chooser instead, which requires the host activity to be an
     * LTMActivity.
     */
    private void renderReportAndBlockButtons() {
        if (profileUser.canEdit()) {
            //If my profile hide report button
            rootView.findViewById(R.id.report_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.report_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.report_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UserDataSource.isLogged()) {
                                // The tag "report_user_spinner" is what onAcceptSpinnerDialog
                                // matches to recognise this dialog's result. The cause list comes
                                // from R.array.report_causes.
                                SpinnerAuxDialog.newInstance("report_user_spinner", getFragmentManager(), 0, R.string.report_user_confirm, R.string.report_user, R.array.report_causes, 0, ProfileMainFragment.this);
                            } else {
                                UIUtils.showLoginChooser((LTMActivity) getActivity());
                            }
                        }
                    });

            // Blocking first asks for confirmation in a dialog that cannot be dismissed by tapping
            // outside it; only the OK button acts.
            rootView.findViewById(R.id.block_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UserDataSource.isLogged()) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.block_confirmation, nick))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The profile is hidden behind the loading state
                                                // until the presenter reports back, for example
                                                // through showBlockToggleComplete.
                                                setLoading(true);
                                                ((ProfileMainPresenter) presenter).blockUser(nick);
                                            }
                                        })
                                        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //Close dialog
                                            }
                                        }).show();
                            } else {
                                UIUtils.showLoginChooser((LTMActivity) getActivity());
                            }
                        }
                    });
        }
    }

    /**
     * Each stat (points, level, rewards) is controlled by its own feature switch. A disabled stat
     * is made INVISIBLE rather than GONE, so it keeps its space and the other stats stay in place.
     */
    protected void renderPointsLayoutBar() {
        if (AppApplication.isFeatureActive("points")) {
            ((TextView) rootView.findViewById(R.id.user_points)).setText(UIUtils.formatNumber(profileUser.getPoints(), UIUtils.NUMBER_CHAR_DECIMALS));
        } else {
            rootView.findViewById(R.id.points_layout).setVisibility(View.INVISIBLE);
        }

        if (AppApplication.isFeatureActive("levels")) {
            ((TextView) rootView.findViewById(R.id.user_level)).setText(profileUser.getLevel());
        } else {
            rootView.findViewById(R.id.level_layout).setVisibility(View.INVISIBLE);
        }

        if (AppApplication.isFeatureActive("rewards")) {
            ((TextView) rootView.findViewById(R.id.user_rewards)).setText(UIUtils.formatNumber(profileUser.getNumberRewards(), UIUtils.NUMBER_CHAR_DECIMALS));
        } else {
            rootView.findViewById(R.id.rewards_layout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All six networks follow the same rule: the button appears and is wired only when that
     * profile link is non-empty. The key string passed to the presenter selects which link it
     * opens.
     */
    protected void renderSocialButons() {

        if (profileUser.getProfileFacebook() != null && !profileUser.getProfileFacebook().isEmpty()) {
            rootView.findViewById(R.id.facebook_profile).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).goToSocialProfile("facebook");
                        }
                    });
            rootView.findViewById(R.id.facebook_profile).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.facebook_profile).setVisibility(View.GONE);
        }


        if (profileUser.getProfileTwitter() != null && !profileUser.getProfileTwitter().isEmpty()) {
            rootView.findViewById(R.id.twitter_profile).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).goToSocialProfile("twitter");
                        }
                    });
            rootView.findViewById(R.id.twitter_profile).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.twitter_profile).setVisibility(View.GONE);
        }


        if (profileUser.getProfileGPlus() != null && !profileUser.getProfileGPlus().isEmpty()) {
            rootView.findViewById(R.id.gplus_profile).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).goToSocialProfile("gplus");
                        }
                    });
            rootView.findViewById(R.id.gplus_profile).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.gplus_profile).setVisibility(View.GONE);
        }


        if (profileUser.getProfileInstagram() != null && !profileUser.getProfileInstagram().isEmpty()) {
            rootView.findViewById(R.id.instagram_profile).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).goToSocialProfile("instagram");
                        }
                    });
            rootView.findViewById(R.id.instagram_profile).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.instagram_profile).setVisibility(View.GONE);
        }

        if (profileUser.getProfileSnapchat() != null && !profileUser.getProfileSnapchat().isEmpty()) {
            rootView.findViewById(R.id.snapchat_profile).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).goToSocialProfile("snapchat");
                        }
                    });
            rootView.findViewById(R.id.snapchat_profile).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.snapchat_profile).setVisibility(View.GONE);
        }

        if (profileUser.getProfileYoutube() != null && !profileUser.getProfileYoutube().isEmpty()) {
            rootView.findViewById(R.id.youtube_profile).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ProfileMainPresenter)presenter).goToSocialProfile("youtube");
                        }
                    });
            rootView.findViewById(R.id.youtube_profile).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.youtube_profile).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a blocking "sending" dialog during a picture upload.
     */
    public void showUploadingImage(){
        showLoadDialog(R.string.generic_sending);
    }

    /**
     * Besides the base loading indicator, the profile content is hidden while loading and shown
     * again afterwards.
     */
    @Override
    public void setLoading(boolean show) {
        super.setLoading(show);
        if (show) {
            rootView.findViewById(R.id.profile_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.profile_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Explains why storage access is needed. OK asks for the gallery permission again; the dialog
     * cannot be cancelled, so that button is the only way out.
     */
    @Override
    public void showPermissionExplanationDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.permissions_explanation_storage))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imagesPresenter.askPhotoFromGalleryPermission();
                    }
                }).show();
    }

    /**
     * The camera counterpart of the storage explanation above; OK asks for the camera permission
     * again.
     */
    @Override
    public void showCameraPermissionExplanationDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.permissions_explanation_camera))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imagesPresenter.askCameraPermission();
                    }
                }).show();
    }

    /**
     * Every picked photo is uploaded, whether it came from the camera or the gallery.
     */
    @Override
    public void loadImage(Uri photoUri, boolean photoFromCamera) {
        ((ProfileMainPresenter)presenter).uploadImage(photoUri);
    }

    /**
     * Permission results are forwarded to imagesPresenter, which knows which request they answer.
     */
    @Override
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults) { imagesPresenter.permissionResult(requestCode, permissions, grantResults); }

    /**
     * Only the exact pair of request code 763 and result code 675 reloads the profile. Every other
     * result goes to imagesPresenter, if it exists yet, to handle a picked or captured picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 763 && resultCode == 675) {
            presenter.reload();
        } else if (imagesPresenter != null) {
            imagesPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showPermissionsSnackBar() {
        // The snackbar text is set to white; its action button opens this app's system settings
        // page.
        Snackbar snackbar = Snackbar.make(rootView, R.string.permissions_photos_text, Snackbar.LENGTH_LONG);
        ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
        snackbar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package:" URI with the app's package name makes the settings intent open
                    // this app's details page. If no activity handles it, the tap does nothing.
                    intent.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    //Settings screen not available
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void showCameraPermissionsSnackBar() {
        // Same as the storage snackbar, but with the camera permission message.
        Snackbar snackbar = Snackbar.make(rootView, R.string.permissions_camera_text, Snackbar.LENGTH_LONG);
        ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
        snackbar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    //Settings screen not available
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // System permission callbacks are routed through the same path as ImagesPresenter's own
        // permissionResult.
        permissionResult(requestCode, permissions, grantResults);
    }


    /**
     * Snackbar.make throws IllegalArgumentException when it finds no suitable parent for rootView.
     * That case is passed to RC.report instead of crashing.
     */
    public void showReportComplete(){
        try {
            Snackbar snackbar = Snackbar.make(rootView, R.string.report_user_complete, Snackbar.LENGTH_LONG);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
            snackbar.show();
        } catch(IllegalArgumentException e) {
            RC.report(e);
        }
    }

    /**
     * Hides the whole profile while it asks whether to unblock. OK asks the presenter to unblock;
     * Cancel closes the host activity, so the profile is never shown still blocked.
     */
    public void showUnblockUser(String unblockConfirmation) {
        rootView.setVisibility(View.GONE);
        new AlertDialog.Builder(getActivity())
                .setMessage(unblockConfirmation)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((ProfileMainPresenter)presenter).unblockUser(nick);
                    }
                })
                .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() != null) getActivity().finish();
                    }
                }).show();
    }

    /**
     * After a block, the confirmation's OK closes the screen. After an unblock, the profile is
     * hidden behind the loading state and reloaded.
     */
    public void showBlockToggleComplete(boolean blocked) {
        if (blocked) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.block_complete)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (getActivity() != null) getActivity().finish();
                        }
                    })
                    .show();
        } else {
            setLoading(true);
            presenter.reload();
        }
    }

    /**
     * Hides the profile and shows the given message; dismissing it closes the activity.
     */
    public void showForbiddenProfileError(String errorMessage){
        rootView.setVisibility(View.GONE);
        new AlertDialog.Builder(getActivity())
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() != null) getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Tells the viewer the profile does not exist, then closes the activity when they tap OK.
     */
    public void showNoExists(){
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.profile_no_exists))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() != null) getActivity().finish();
                    }
                })
                .show();
    }

    @Override
    public void showImageError(int stringId) {
        // Image errors arrive as string resource ids and are shown through the base error display.
        showError(getString(stringId));
    }

    @Override
    public void onStop() {
        // In-flight loading is cancelled before the base onStop runs, so a response cannot update
        // views once the fragment is stopped.
        if (presenter != null) presenter.cancelParser();
        super.onStop();
    }

    @Override
    public void onRefresh() {
        presenter.reload();
    }

    /**
     * Spinner positions are zero-based while the presenter's report cause is offset by one:
     * position 0 sends cause 1. Tags other than the report tag are ignored, yet true is still
     * returned.
     */
    @Override
    public boolean onAcceptSpinnerDialog(String tag, int position) {
        if ("report_user_spinner".equals(tag)) {
            ((ProfileMainPresenter)presenter).reportUser(position+1);
        }

        return true;
    }
}
