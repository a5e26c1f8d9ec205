/*
 * Ends this device's session at "login/logout", sending only the device id. No response data is
 * read; success or the base-class error message goes to a LogoutParserListener.
 */
package net.norderio.androidapps.data.net.login;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.DeviceDataUtils;

public class LogoutParser extends ApiParser {

    private final LogoutParserListener listener;

    public LogoutParser(LogoutParserListener listener) {
        super("login/logout", requestType.GET, false);

        this.listener = listener;

        addParameter("device_id", DeviceDataUtils.getDeviceId());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onLogoutComplete();
        } else {
            listener.onLogoutError(error_message);
        }
    }

    public interface LogoutParserListener {
        void onLogoutComplete();

        void onLogoutError(String errorMessage);
    }

}
