/*
 * Reacts to a new Firebase messaging token. The token is saved in the "install" preferences and
 * registered with the backend through DeviceRegisterParser. The outcome comes back through the
 * listener methods, which set the "deviceRegistered" flag to true or false.
 */
package net.norderio.androidapps.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.register.DeviceRegisterParser;
import net.norderio.androidapps.utils.RC;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
        implements DeviceRegisterParser.DeviceRegisterListener {

    @Override
    public void onTokenRefresh() {

        RC.log(Log.DEBUG, "new token!");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        registerDevice(refreshedToken);
    }

    private void registerDevice(String refreshedToken) {

        RC.log(Log.INFO, "Firebase token refreshed, registering device with Firebase token: " + refreshedToken);
        // The token is stored before the request, so it is kept even when registration fails.
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                .putString("FirebaseToken", refreshedToken)
                .apply();
        new DeviceRegisterParser(this, refreshedToken).execute();
    }

    @Override
    public void deviceRegisterSuccess() {

        RC.log(Log.INFO, "Device registered successfully");
        // Each outcome overwrites the flag, so it reflects only the most recent registration
        // attempt.
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                .putBoolean("deviceRegistered", true)
                .apply();
    }

    @Override
    public void deviceRegisterError(String error) {

        RC.log(Log.ERROR, "Error registering device: " + error);
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                .putBoolean("deviceRegistered", false)
                .apply();
    }
}
