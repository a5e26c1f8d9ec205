/*
 * Checks whether a given package is installed by asking the package manager for its info.
 */
package net.norderio.androidapps.utils;

import android.content.pm.PackageManager;

import net.norderio.androidapps.AppApplication;

public class PackageUtils {

    /**
     * Returns if the package is present (installed) on phone
     */
    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = AppApplication.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
