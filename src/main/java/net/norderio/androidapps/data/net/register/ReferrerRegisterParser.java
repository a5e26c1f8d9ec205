/*
 * Sends the referrer string with the device id to "register/referrer" and reports success or the
 * base-class error message to a ReferrerRegisterListener.
 */
package net.norderio.androidapps.data.net.register;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.DeviceDataUtils;

public class ReferrerRegisterParser extends ApiParser {

    private ReferrerRegisterListener listener;

    public ReferrerRegisterParser(ReferrerRegisterListener listener, String referrer) {
        super("register/referrer", requestType.GET, false);

        this.listener = listener;

        addParameter("device_id", DeviceDataUtils.getDeviceId());
        addParameter("referrer", referrer);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The listener is optional here: with null, the request still runs and its outcome is
        // dropped.
        if (listener != null) {
            if (success) {
                listener.referrerRegisterSuccess();
            } else {
                listener.referrerRegisterError(error_message);
            }
        }
    }

    public interface ReferrerRegisterListener {
        void referrerRegisterSuccess();

        void referrerRegisterError(String errorMessage);
    }

}
