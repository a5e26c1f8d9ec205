/*
 * Builds invitations around the user's share link, formatted from a string resource with the nick
 * read from UserDataSource. It sends them through Facebook app invites, Messenger, the Twitter
 * composer, one named messaging package, email or any plain-text sender. Each method reads strings
 * and the activity from the fragment, so the fragment must be attached, and each logs an analytics
 * event under More and Invitations.
 */
package net.norderio.androidapps.ui.presenters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.MessageDialog;
import com.kennyc.bottomsheet.BottomSheet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.fragments.InviteFriendsFragment;

public class InviteFriendsPresenter {
    private InviteFriendsFragment fragment;

    public InviteFriendsPresenter(InviteFriendsFragment fragment) {
        this.fragment = fragment;
    }

    private String getShareLink() {
        return fragment.getString(R.string.share_link, UserDataSource.readNick());
    }

    /**
     * When the invite dialog cannot be shown, a non-cancelable alert appears whose OK button
     * finishes the host activity.
     */
    public void inviteFacebook() {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(getShareLink())
                    .setPreviewImageUrl(fragment.getString(R.string.invite_banner_app_invite))
                    .build();
            AppInviteDialog.show(fragment.getActivity(), content);
        } else {
            new AlertDialog.Builder(fragment.getActivity()).setMessage(fragment.getString(R.string.error_generic))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.getActivity().finish();
                    }
                }).show();
        }

        AppApplication.logEvent("More", "Invitations", "Invite Facebook");
    }

    public void inviteMessenger() {

        // When the Messenger dialog cannot be shown, nothing is displayed, but the event is still
        // logged.
        if (MessageDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(fragment.getString(R.string.invite_banner_title))
                    .setContentDescription(fragment.getString(R.string.invite_banner_text))
                    .setContentUrl(Uri.parse(getShareLink()))
                    .setImageUrl(Uri.parse(fragment.getString(R.string.invite_banner_app_invite)))
                    .build();

            MessageDialog messageDialog = new MessageDialog(fragment.getActivity());
            messageDialog.show(content);
        }

        AppApplication.logEvent("More", "Invitations", "Invite Messenger");
    }

    public void inviteTwitter() {
        URL url = null;

        // A malformed share link leaves url null, and the tweet is then built without a link.
        try {
            url = new URL(getShareLink());
        } catch (MalformedURLException e) {}

        TweetComposer.Builder builder = new TweetComposer.Builder(fragment.getActivity())
                .text(fragment.getString(R.string.invite_banner_twitter))
                .image(Uri.parse(getBannerImageUri()));
        if (url != null) builder.url(url);
        Intent intent = builder.createIntent();

        fragment.startActivity(intent);

        AppApplication.logEvent("More", "Invitations", "Invite Twitter");
    }

    public void inviteWhatsapp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String text = fragment.getString(R.string.invite_banner_text) + " " + getShareLink();
        // Setting the package limits the chooser to that one app.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        fragment.startActivity(Intent.createChooser(intent, "Share with"));

        AppApplication.logEvent("More", "Invitations", "Invite Whatsapp");
    }

    public void inviteMail() {
        // The event is logged first, because the bottom sheet path returns early.
        AppApplication.logEvent("More", "Invitations", "Invite mail");

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI limits the targets to email apps.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                fragment.getString(R.string.invite_banner_title));

        // From API 24 the flags overload of fromHtml is used. Two line breaks separate the body
        // text from the link.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fragment.getString(R.string.invite_banner_full_text) +
                    "<br /><br />" + getShareLink(), Html.FROM_HTML_MODE_LEGACY));

        } else {
            //noinspection deprecation
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fragment.getString(R.string.invite_banner_full_text) +
                    "<br /><br />" + getShareLink()));
        }

        // Below API 23 a share bottom sheet is tried first. A null sheet falls through to the
        // system chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            BottomSheet sheet = BottomSheet.createShareBottomSheet(fragment.getActivity(), intent,
                    fragment.getString(R.string.invite_title), true);
            if (sheet != null) {
                sheet.show();
                return;
            }
        }

        Intent i = Intent.createChooser(intent, fragment.getString(R.string.invite_title));
        fragment.startActivity(i);
    }

    public void inviteOthers() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String text =  fragment.getString(R.string.invite_banner_text) + " " + getShareLink();
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app accepts plain-text sends.
            fragment.showError(fragment.getString(R.string.error_no_activity_to_handle));
        }

        AppApplication.logEvent("More", "Invitations", "Invite others");
    }

    private String getBannerImageUri() {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                fragment.getResources().getResourcePackageName(R.drawable.invite_banner) + '/' +
                fragment.getResources().getResourceTypeName(R.drawable.invite_banner) + '/' +
                fragment.getResources().getResourceEntryName(R.drawable.invite_banner);
    }
}
