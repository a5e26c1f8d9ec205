/*
 * Reports what happened to a push notification, identified by its tracking code, together with the
 * device id, using the status constants below to choose the endpoint.
 */
package net.norderio.androidapps.data.net.register;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.DeviceDataUtils;

public class PushNotificationRegisterParser extends ApiParser {

    public static final String REGISTER_RECEIVE = "received";
    public static final String REGISTER_DISMISS = "dismissed";
    public static final String REGISTER_OPEN = "opened";

    public PushNotificationRegisterParser(String status, String trackingCode) {
        // The status is appended with no separator, so REGISTER_OPEN gives "register/pushopened"
        // and REGISTER_DISMISS gives "register/pushdismissed".
        super("register/push" + status, requestType.POST, false);

        addParameter("device_id", DeviceDataUtils.getDeviceId());
        addParameter("tracking_code", trackingCode);
    }

    public interface PushNotificationRegisterListener {
        void pushNotificationRegisterError(String errorMessage);
    }

}
