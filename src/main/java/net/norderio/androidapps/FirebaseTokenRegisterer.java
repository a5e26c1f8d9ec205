/*
 * Decides, each time it is built, whether to send the Firebase token through DeviceRegisterParser,
 * and stores the state it needs in the "install" preferences. It sends the current token when it
 * differs from the stored one; otherwise it resends the stored token when the last attempt did not
 * succeed or the app version has changed. The two callbacks set the "deviceRegistered" flag, which
 * the next construction reads.
 */
package net.norderio.androidapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import net.norderio.androidapps.data.net.register.DeviceRegisterParser;
import net.norderio.androidapps.utils.RC;

public class FirebaseTokenRegisterer implements DeviceRegisterParser.DeviceRegisterListener {
  Context context;

  public FirebaseTokenRegisterer(Context context) {
    this.context = context;
    SharedPreferences sp = context.getSharedPreferences("install", Context.MODE_PRIVATE);
    String fbToken = FirebaseInstanceId.getInstance().getToken();
    String oldFbToken = sp.getString("FirebaseToken", "");

    if (fbToken != null && !fbToken.equals(oldFbToken)) {
      RC.log(Log.DEBUG, "FirebaseTokenRegisterer: FirebaseToken != oldFirebaseToken. Sending token: " + fbToken);
      new DeviceRegisterParser(this, fbToken).execute();
      // The new token is stored before the request finishes, so a failed send is retried later
      // only through the "deviceRegistered" branch.
      sp.edit().putString("FirebaseToken", fbToken).apply();
    } else if (!sp.getBoolean("deviceRegistered", false)) {
      RC.log(Log.DEBUG, "FirebaseTokenRegisterer: FirebaseToken not available or last attempt not worked. Sending token: " + oldFbToken);
      new DeviceRegisterParser(this, oldFbToken).execute();
    } else if (sp.getInt("app_version", -1) != AppApplication.getAppVersion()) {
      RC.log(Log.DEBUG, "FirebaseTokenRegisterer: FirebaseToken not available or last attempt not worked. Sending token: " + oldFbToken);
      new DeviceRegisterParser(this, oldFbToken).execute();
    }
    // The version is written on every path, so the version branch fires only once after each
    // version change.
    sp.edit().putInt("app_version", AppApplication.getAppVersion()).apply();
  }

  @Override
  public void deviceRegisterSuccess() {
    RC.log(Log.INFO, "FirebaseTokenRegisterer: Device registered successfully");
    context.getSharedPreferences("install", Context.MODE_PRIVATE).edit().putBoolean("deviceRegistered", true).apply();
  }

  @Override
  public void deviceRegisterError(String error) {
    RC.log(Log.ERROR, "FirebaseTokenRegisterer: Error registering device: " + error);
    context.getSharedPreferences("install", Context.MODE_PRIVATE).edit().putBoolean("deviceRegistered", false).apply();
  }
}
