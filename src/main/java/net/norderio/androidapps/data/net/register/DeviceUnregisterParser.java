/*
 * Asks "register/unregister" to drop this device by its id. onPostExecute calls
 * deviceUnregisterExecuted whether the request succeeded or failed, so the listener learns only
 * that the call finished.
 */
package net.norderio.androidapps.data.net.register;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.utils.DeviceDataUtils;

public class DeviceUnregisterParser extends ApiParser {

    private DeviceUnregisterListener listener;

    public DeviceUnregisterParser(DeviceUnregisterListener listener) {
        super("register/unregister", requestType.POST, false);

        this.listener = listener;

        addParameter("device_id", DeviceDataUtils.getDeviceId());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        listener.deviceUnregisterExecuted();
    }

    public interface DeviceUnregisterListener {
        void deviceUnregisterExecuted();
    }

}
