/*
 * Keeps app media files in one folder named norderio under external storage: callers get a new
 * timestamp-named file URI or a fixed camera temp file there, and deleteFiles empties the folder.
 */
package net.norderio.androidapps.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Date;

public class MediaStorageUtils {

    public static final String CAMERA_TEMP_FILE = "temp_picked_url";
    public static final String CAMERA_PREFIX = "cam";

    private static String buildBasePath() {
        return Environment.getExternalStorageDirectory() + File.separator + "norderio" + File.separator;
    }

    public static Uri getTemporalUri(boolean fromCamera) {
        File dir = new File(buildBasePath());
        // mkdirs also returns false when the folder already exists, so its result is not checked
        // here.
        dir.mkdirs();
        Date date = new Date();
        // The name is the current epoch milliseconds, with cam in front for camera shots, so two
        // calls in the same millisecond give the same file.
        return Uri.fromFile(new File(dir, (fromCamera ? CAMERA_PREFIX : "") + date.getTime()));
    }

    public static File getCameraTempFile() {
        File dir = new File(buildBasePath());
        dir.mkdirs();
        return new File(dir, CAMERA_TEMP_FILE);
    }

    public static void deleteFiles() {
        File dir = new File(buildBasePath());
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String aChildren : children) {
                    new File(dir, aChildren).delete();
                }
            }
        }
    }
}
