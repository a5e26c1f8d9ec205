/*
 * Handles the actions of the More menu fragment: navigation to other screens, a contact email,
 * logout and language change. Logout asks for confirmation and runs LogoutParser. On success it
 * clears the local session through LoginPresenter.logOut and starts MainActivity with
 * refreshFragments. Language change sets the locale, synchronously clears the stored preferences
 * and then unregisters the device. The activity field carries the activity from changeLang to
 * deviceUnregisterExecuted, which restarts the app, so changeLang must run first.
 */
package net.norderio.androidapps.ui.presenters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.kennyc.bottomsheet.BottomSheet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.login.LogoutParser;
import net.norderio.androidapps.data.net.register.DeviceUnregisterParser;
import net.norderio.androidapps.ui.activities.AboutThisActivity;
import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.ExplorerActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.PointsActivity;
import net.norderio.androidapps.ui.activities.RankingActivity;
import net.norderio.androidapps.ui.activities.RewardsActivity;
import net.norderio.androidapps.ui.activities.SavedPostsActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;
import net.norderio.androidapps.ui.fragments.MoreFragment;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

public class MorePresenter implements LogoutParser.LogoutParserListener, DeviceUnregisterParser.DeviceUnregisterListener {

    private final MoreFragment fragment;

    public MorePresenter(MoreFragment fragment) {
        this.fragment = fragment;
    }

    public void logout(Context ctx) {
        // The dialog cannot be dismissed with back or by tapping outside, so one of the two
        // buttons must be pressed; cancel does nothing.
        new AlertDialog.Builder(ctx)
                .setMessage(R.string.session_logout_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.showLoadDialog(R.string.session_logout_progress);
                        new LogoutParser(MorePresenter.this).execute();
                    }
                })
                .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // Logged when the dialog opens, whatever the user then chooses.
        AppApplication.logEvent("More", "Menu", "Logout");
    }

    public void contact() {
        String nick = UserDataSource.readNick();

        // Stays empty when the package lookup fails; the error is reported and the email is still
        // built.
        String versionName = "";
        try {
            PackageInfo pInfo = AppApplication.getInstance().getPackageManager().getPackageInfo(AppApplication.getInstance().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RC.report(e);
        }

        // ACTION_SENDTO with a bare mailto: URI limits the targets to email apps; the recipient,
        // subject and body travel as extras.
        Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
        shareIntent.setData(Uri.parse("mailto:"));
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppApplication.getInstance().getString(R.string.app_contact_email)});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppApplication.getInstance().getString(R.string.contact_subject, nick));
        // The blank lines after the first line leave room for the user's message above the nick,
        // app version and device id.
        String text = AppApplication.getInstance().getString(R.string.contact_body_first_line) + "\r\n\r\n\r\n\r\n";
        text += AppApplication.getInstance().getString(R.string.contact_body_username, nick) + "\r\n";
        text += AppApplication.getInstance().getString(R.string.contact_body_app, versionName) + "\r\n";
        text += AppApplication.getInstance().getString(R.string.contact_body_dev, DeviceDataUtils.getDeviceId());
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // check API. for API 23+ (or when no Bottom Sheet can be built) we use Intent Chooser
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // for older APIs we use Bottom Sheet
            BottomSheet bs = BottomSheet.createShareBottomSheet(fragment.getActivity(), shareIntent, fragment.getString(R.string.generic_contact), true);
            // Returning here skips the chooser; a null sheet falls through to it.
            if (bs != null) {
                bs.show();
                return;
            }
        }
        Intent chooser = Intent.createChooser(shareIntent, fragment.getString(R.string.generic_contact));
        fragment.startActivity(chooser);
    }

    public void startWebView(int webContentType) {
        Intent wIntent = new Intent(fragment.getActivity(), WebViewActivity.class);
        // The content type travels as the "section" extra.
        wIntent.putExtra("section", webContentType);
        fragment.startActivity(wIntent);
    }

    public void aboutThis() {
        Intent gotToAboutActivity = new Intent(fragment.getActivity(), AboutThisActivity.class);
        fragment.startActivity(gotToAboutActivity);
    }

    public void explore() {
        Intent gotToExplorerActivity = new Intent(fragment.getActivity(), ExplorerActivity.class);
        fragment.startActivity(gotToExplorerActivity);
    }

    public void savedPosts() {
        Intent goToSavedPostsActivity = new Intent(fragment.getActivity(), SavedPostsActivity.class);
        fragment.startActivity(goToSavedPostsActivity);
    }

    public void ranking() {
        Intent gotToRankingActivity = new Intent(fragment.getActivity(), RankingActivity.class);
        fragment.startActivity(gotToRankingActivity);
    }

    public void account() {
        Intent gotToAccountActivity = new Intent(AppApplication.getContext(), AccountActivity.class);
        fragment.startActivity(gotToAccountActivity);
    }

    public void invite() {
        Intent invitesIntent = new Intent(fragment.getActivity(), InviteFriendsActivity.class);
        fragment.startActivity(invitesIntent);
    }

    public void points() {
        Intent pointsIntent = new Intent(fragment.getActivity(), PointsActivity.class);
        fragment.startActivity(pointsIntent);
    }

    public void rewards() {
        Intent rewardsIntent = new Intent(fragment.getActivity(), RewardsActivity.class);
        // These two start through the fragment's activity rather than through the fragment itself.
        fragment.getActivity().startActivity(rewardsIntent);
    }

    public void draw() {
        Intent drawIntent = new Intent(fragment.getActivity(), DrawActivity.class);
        fragment.getActivity().startActivity(drawIntent);
    }

    //#############################################
    // Logout
    //#############################################

    @Override
    public void onLogoutComplete() {
        // Runs only after the server logout succeeds. Local preferences, provider sign-in and App
        // Indexing data are cleared before navigating.
        LoginPresenter.logOut();

        fragment.hideLoadDialog();

        // Navigation is skipped when the fragment is detached; MainActivity receives the
        // refreshFragments extra.
        if (fragment.getActivity() != null) {
            Intent main = new Intent(fragment.getActivity(), MainActivity.class);
            main.putExtra("refreshFragments", true);
            fragment.startActivity(main);
        }
    }

    @Override
    public void onLogoutError(String message) {
        // Local session data is kept here, since logOut runs only on success.
        fragment.showError(message);
    }

    /**
     * Set by changeLang and read by deviceUnregisterExecuted, which has no other reference to an
     * activity.
     */
    private Activity activity;

    public void changeLang(Activity activity, String lang) {
        this.activity = activity;
        // The locale is stored first. commit then clears each preference file synchronously, so
        // the data is gone before the restart that follows the unregister call. This clears more
        // files than LoginPresenter.logOut: versions and install as well.
        LocaleHelper.setLocale(activity, lang);

        //App version
        activity.getSharedPreferences("versions", Context.MODE_PRIVATE).edit().clear().commit();

        //Install details
        activity.getSharedPreferences("install", Context.MODE_PRIVATE).edit().clear().commit();

        //User
        activity.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();

        //Login (logged user)
        activity.getSharedPreferences("login", Context.MODE_PRIVATE).edit().clear().commit();

        //Notifications
        activity.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().commit();

        //Draft
        activity.getSharedPreferences("draft", Context.MODE_PRIVATE).edit().clear().commit();

        //Unregister the device; the app is restarted in deviceUnregisterExecuted
        new DeviceUnregisterParser(MorePresenter.this).execute();
    }

    @Override
    public void deviceUnregisterExecuted() {
        // Restarts using the activity saved by changeLang.
        AppApplication.restartApp(activity);
    }
}
