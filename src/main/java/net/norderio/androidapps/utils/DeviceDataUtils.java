package net.norderio.androidapps.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.norderio.androidapps.AppApplication;

public class DeviceDataUtils {

    /**
     * This method returns the device's Android ID.
     *
     * @return device ID
     */
    public static String getDeviceId(){
        // Uses the application context, so callers need no Context.
        ContentResolver cr = AppApplication.getContext().getContentResolver();
        return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    /**
     * This method returns the Country associated to the SIM Card or, failing that, the default locale.
     *
     * @return country (country code CC)
     */
    public static String getCountry(){
        TelephonyManager manager = (TelephonyManager) AppApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager.getSimCountryIso();
        // An empty SIM country, as on devices without a SIM, falls back to the default locale's
        // country.
        if(country == null || country.isEmpty()){
            country = Locale.getDefault().getCountry();
        }

        // Upper-cased so both sources give the same form, e.g. "es" becomes "ES".
        return country.toUpperCase();
    }

}
