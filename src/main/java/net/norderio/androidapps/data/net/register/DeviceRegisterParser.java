/*
 * Registers this device at "register/device", sending the device id, country, app version and the
 * fixed os value "android". It then reports success or the base-class error message to a
 * DeviceRegisterListener.
 */
package net.norderio.androidapps.data.net.register;

import android.text.TextUtils;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.DeviceDataUtils;

public class DeviceRegisterParser extends ApiParser {

    private DeviceRegisterListener listener;

    public DeviceRegisterParser(DeviceRegisterListener listener, String token) {
        super("register/device", requestType.GET, false);

        this.listener = listener;

        addParameter("device_id", DeviceDataUtils.getDeviceId());
        addParameter("country", DeviceDataUtils.getCountry());
        addParameter("app_version", AppApplication.getAppVersion());
        addParameter("os", "android");
        // The token is optional: a null or empty token leaves out "register_token" entirely
        // instead of sending an empty value.
        if (!TextUtils.isEmpty(token)) {
            addParameter("register_token", token);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.deviceRegisterSuccess();
        } else {
            listener.deviceRegisterError(error_message);
        }
    }

    public interface DeviceRegisterListener {
        void deviceRegisterSuccess();

        void deviceRegisterError(String errorMessage);
    }

}
