/*
 * Loads the user's notifications through a UserNotificationsParser kept in the inherited parser
 * field, flags the ones newer than the last date seen, and hands the list to the fragment. The
 * newest date is stored in the "notifications" SharedPreferences so that the next load only flags
 * later entries. Taps are routed by each notification's deeplink to the own profile tab, another
 * user's screen, a post screen or a message dialog. onResume only reloads when nothing has been
 * loaded yet, and reload cancels any running parser first so that a single request is in flight.
 */
package net.norderio.androidapps.ui.presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.user.UserNotificationsParser;
import net.norderio.androidapps.definition.Notification;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.utils.DeepLinkingUtils;

public class NotificationsPresenter extends LTMPresenter implements UserNotificationsParser.UserNotificationsListener {


    /**
     * Null until the first successful load; itemClick indexes into it by list position.
     */
    private ArrayList<Notification> notifications;

    private NotificationsFragment fragment;

    public NotificationsPresenter(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    public void onResume() {
        if (notifications == null || notifications.size() == 0) {
            reload();
        }
    }

    @Override
    public void reload() {
        cancelParser();
        parser = new UserNotificationsParser(this);
        parser.execute();
        fragment.setLoading(true);
    }

    public void itemClick(int position) {
        // A "/user" link opens the profile tab of MainActivity when it names the current user, and
        // UserActivity otherwise; deeplinks matching none of the three branches are ignored.
        if (notifications.get(position).getDeeplink().startsWith("/user")) {
            String user = DeepLinkingUtils.getUserFromLink(notifications.get(position).getDeeplink());
            // getActivity() is null when the fragment is detached, and the intents need it.
            if (fragment.getActivity() != null) {
                if (UserDataSource.me(user)) {
                    Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                    intent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                    fragment.startActivity(intent);
                } else {
                    Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
                    intent.putExtra("nick", user);
                    fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
                }
                AppApplication.logEvent("Notifications", "Go to user");
            }
        } else if (notifications.get(position).getDeeplink().startsWith("/post")) {
            int postId = DeepLinkingUtils.getPostIdFromLink(notifications.get(position).getDeeplink());
            if (fragment.getActivity() != null) {
                Intent intent = new Intent(fragment.getActivity(), FullPostActivity.class);
                intent.putExtra("postId", postId);
                fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
                AppApplication.logEvent("Notifications", "Go to post");
            }
        } else if (notifications.get(position).getDeeplink().equals("dialog")) {
            // A "dialog" notification just shows its custom text in an alert that can only be
            // closed with the OK button.
            new android.app.AlertDialog.Builder(fragment.getContext())
                    .setMessage(notifications.get(position).getCustomText())
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    }).show();
            AppApplication.logEvent("Notifications", "Open dialog");
        }
    }

    @Override
    public void onLoadNotificationsComplete(ArrayList<Notification> notifications) {
        this.notifications = notifications;

        fragment.setLoading(false);
        if(notifications.size() > 0) {
            // Marcar como nuevas las notificaciones
            Date lastNotificationDate;
            // The fixed pattern and time zone must match between parsing the saved value and
            // formatting the new one, or the comparison below would shift.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            SharedPreferences sharedPreferences = fragment.getContext().getSharedPreferences("notifications", Context.MODE_PRIVATE);
            try {
                // On first use the stored value is the empty default, which fails to parse, so
                // every notification is flagged as new.
                lastNotificationDate = sdf.parse(sharedPreferences.getString("lastNotification", ""));
            } catch (ParseException e) {
                // Se marcan todas las notificaciones como nuevas
                lastNotificationDate = new Date(0);
            }
            // Relies on the list arriving newest first: flagging stops at the first entry that is
            // not after the saved date, and index 0 is stored as the newest.
            for (int i = 0; i < notifications.size(); i++) {
                if (notifications.get(i).getDate().after(lastNotificationDate)) {
                    notifications.get(i).setNew(true);
                } else {
                    break;
                }
            }
            sharedPreferences.edit()
                    .putString("lastNotification", sdf.format(notifications.get(0).getDate()))
                    .apply();
        }

        fragment.notificationsLoaded(notifications);
        // Clearing the field marks that no request is running, so a later cancelParser has nothing
        // to stop.
        parser = null;
    }

    @Override
    public void onLoadNotificationsError(String message) {
        fragment.setLoading(false);
        fragment.showError(message);
        parser = null;
    }

}
