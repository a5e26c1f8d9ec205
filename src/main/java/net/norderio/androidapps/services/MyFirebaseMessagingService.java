/*
 * Turns data pushes into one system notification and tells the main activity what happened. A
 * message is shown only when it has both a "title" and a "body"; its receipt is then reported with
 * its tracking code. A counter and a title list in the "notifications" preferences are increased
 * here and reset by OpenPushNotificationReceiver, which also gets the tap and dismiss intents.
 * With no earlier notification pending, the message gets its own text, optional images and deep
 * link. Otherwise a summary lists all collected titles and opens "/notifications". A final
 * broadcast asks MainActivity to close the app or to refresh its notification marks.
 */
package net.norderio.androidapps.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.register.PushNotificationRegisterParser;
import net.norderio.androidapps.receivers.OpenPushNotificationReceiver;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.utils.RC;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // A message without a data payload is skipped entirely, including the final broadcast.
        if(!message.getData().isEmpty()) {

            RC.log(Log.DEBUG, "Push notification received: " + message.getData().toString());

            String bigtitle = message.getData().get("title");
            String bigtext = message.getData().get("body");
            // A message missing either title or body posts nothing and reports no receipt, but
            // still reaches the close-app check below.
            if(!TextUtils.isEmpty(bigtitle) && !TextUtils.isEmpty(bigtext)) {

                // Receipt is reported as "Unknown" when no tracking code is sent; the open and
                // dismiss intents then carry no code, so the receiver reports neither event.
                String trackingCode = message.getData().containsKey("trackingCode") ? message.getData().get("trackingCode") : "Unknown";
                registerReceived(trackingCode);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setSmallIcon(R.drawable.logo_small);
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                // DEFAULT_ALL means default sound, vibration and lights.
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                mBuilder.setAutoCancel(true);

                Intent dismissIntent = new Intent(this, OpenPushNotificationReceiver.class);
                dismissIntent.setAction(OpenPushNotificationReceiver.ACTION_DISMISS);
                if(message.getData().containsKey("trackingCode")) {
                    dismissIntent.putExtra("trackingCode", message.getData().get("trackingCode"));
                }
                // Every dismiss intent uses request code 0 with FLAG_UPDATE_CURRENT, so each new
                // notification replaces the extras of the same pending intent, and a dismissal
                // reports the latest message's code.
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setDeleteIntent(deletePendingIntent);

                SharedPreferences prefs = getSharedPreferences("notifications", Context.MODE_PRIVATE);
                // total is the count before this message. Titles are joined with a leading line
                // break: from "" and title "A" the list becomes "\nA", then title "B" makes it
                // "\nA\nB".
                int total = prefs.getInt("numberPushNotifications", 0);
                String oldTitles = prefs.getString("multiTitle", "");
                prefs.edit()
                        .putInt("numberPushNotifications", total + 1)
                        .putString("multiTitle", oldTitles.concat("\n").concat(bigtitle))
                        .apply();

                mBuilder.setTicker(getResources().getString(R.string.have_new_notification));

                // Only a notification arriving while none is pending shows its own content; a
                // second one (total 1, stored count 2) takes the summary branch.
                if(total == 0) {

                    mBuilder.setContentTitle(bigtitle);
                    mBuilder.setContentText(bigtext);

                    String bigImage = message.getData().get("bigImage");
                    String miniImage = message.getData().get("miniImage");
                    if (!TextUtils.isEmpty(bigImage)) {

                        try {

                            // The image is downloaded synchronously and the connection released
                            // once decoded. A malformed URL or a network error is an IOException,
                            // which loses only the image; the notification is still posted.
                            URL bigImageUrl = new URL(bigImage);
                            // The connection is wrapped by Firebase Performance Monitoring so this
                            // download is measured as a network request.
                            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(bigImageUrl.openConnection());
                            connection.setDoInput(true);
                            connection.connect();
                            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            connection.disconnect();
                            NotificationCompat.BigPictureStyle mStyle = new NotificationCompat.BigPictureStyle()
                                    .bigPicture(myBitmap)
                                    .setSummaryText(bigtext);
                            mBuilder.setStyle(mStyle);

                        } catch (IOException e) {

                            RC.log(Log.ERROR, "Error decoding notification big image: " + e.getMessage());
                        }
                    }
                    if (!TextUtils.isEmpty(miniImage)) {

                        try {

                            URL miniImageUrl = new URL(miniImage);
                            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(miniImageUrl.openConnection());
                            connection.setDoInput(true);
                            connection.connect();
                            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            connection.disconnect();
                            mBuilder.setLargeIcon(myBitmap);

                        } catch (IOException e) {

                            RC.log(Log.ERROR, "Error decoding notification mini image: " + e.getMessage());
                        }
                    }
                    // A text-only message gets an expandable BigTextStyle; when only a mini image
                    // is given, or the big image fails to load, no style is set.
                    if (TextUtils.isEmpty(bigImage) && TextUtils.isEmpty(miniImage)) {

                        NotificationCompat.BigTextStyle mStyle = new NotificationCompat.BigTextStyle().bigText(bigtext);
                        mBuilder.setStyle(mStyle);
                    }


                    Intent resultIntent = new Intent(this, OpenPushNotificationReceiver.class);
                    resultIntent.setAction(OpenPushNotificationReceiver.ACTION_OPEN);
                    if (message.getData().containsKey("deeplink")) {
                        resultIntent.putExtra("deeplink", message.getData().get("deeplink"));
                    }
                    if (message.getData().containsKey("trackingCode")) {
                        resultIntent.putExtra("trackingCode", message.getData().get("trackingCode"));
                    }
                    // This also uses request code 0, but with a different action from the dismiss
                    // intent, so the two pending intents stay separate.
                    PendingIntent deeplinkIntent = PendingIntent.getBroadcast(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(deeplinkIntent);

                } else {

                    mBuilder.setContentTitle(getResources().getString(R.string.have_new_notifications));
                    // Reads back the title list just written, which already includes this message,
                    // e.g. "\nA\nB".
                    mBuilder.setContentText(prefs.getString("multiTitle", ""));

                    Intent resultIntent = new Intent(this, OpenPushNotificationReceiver.class);
                    resultIntent.setAction(OpenPushNotificationReceiver.ACTION_OPEN);
                    // The summary always opens the notifications screen and reports "MULTI"
                    // instead of the individual codes.
                    resultIntent.putExtra("deeplink", "/notifications");
                    resultIntent.putExtra("trackingCode", "MULTI");
                    PendingIntent deeplinkIntent = PendingIntent.getBroadcast(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(deeplinkIntent);
                }

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if(mNotifyMgr != null) {
                    // Posting every notification with id 0 makes each one replace the previous
                    // one, so only one is visible at a time.
                    mNotifyMgr.notify(0, mBuilder.build());
                }
            }

            Intent intent = new Intent();
            // The close request is checked even when nothing was shown; "mustReload" in the
            // default preferences is written before the close broadcast goes out.
            if("1".equals(message.getData().get("mustCloseApp"))) {

                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("mustReload", true)
                        .apply();

                intent.setAction(MainActivity.MainActivityReceiver.ACTION_CLOSE_APP);
            } else if(!TextUtils.isEmpty(bigtitle) && !TextUtils.isEmpty(bigtext)) {

                // The mark broadcast is sent only for messages that were shown, using the same
                // title and body test as above.
                intent.setAction(MainActivity.MainActivityReceiver.ACTION_MARK_NOTIFICATIONS);
            }
            sendBroadcast(intent);
        }
    }

    private void registerReceived(String trackingCode) {

        new PushNotificationRegisterParser(
                "received",
                trackingCode)
                .execute();
    }
}
