/*
 * Drives picking an image for a host fragment: it checks storage permission, opens the camera or a
 * gallery chooser, passes the chosen file through a uCrop crop screen and hands the cropped result
 * to the view. Every activity request code carries the host fragment type in its thousands digit,
 * so the host must forward onActivityResult and permission results to this presenter. After that
 * digit is stripped, results arrive as 200 for the camera, 201 for the gallery and 125 for the
 * crop. Shared preferences named perms record that a permission was already requested, and
 * pendingPhoto keeps an attached photo until gallery permission is granted.
 */
package net.norderio.androidapps.ui.presenters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.ui.fragments.ProfileMainFragment;
import net.norderio.androidapps.ui.fragments.templates.NewPostFragment;
import net.norderio.androidapps.utils.MediaStorageUtils;
import net.norderio.androidapps.utils.RC;

public class ImagesPresenter {
    /**
     * These values match the thousands digit added by encodeRequestCode and returned by
     * getFragmentFromRequestCode, so ProfileMainFragment is 1.
     */
    public static final int PROFILE_MAIN_FRAGMENT = 1;
    public static final int FULL_POST_FRAGMENT = 2;
    public static final int NEW_POST_FRAGMENT = 3;
    private Activity activity;
    private ImageViewInterface view;
    /**
     * Read only when openCropper builds the crop options, so it must be set before a result
     * reaches the cropper.
     */
    private boolean squareCrop = false;
    /**
     * Photo handed to setAttachedPhoto while gallery permission is missing. permissionResult
     * replays it when code 75 is granted, and it is cleared once the view has loaded it.
     */
    private Uri pendingPhoto;



    /**
     * Callbacks the presenter uses to show permission prompts, errors and the final image. The
     * deleteFile flag of loadImage is true only for cropped files whose name starts with cam.
     */
    public interface ImageViewInterface {
        void showPermissionExplanationDialog();

        void showCameraPermissionExplanationDialog();

        void showPermissionsSnackBar();

        void showCameraPermissionsSnackBar();

        void permissionResult(int requestCode, String[] permissions, int[] grantResults);

        void loadImage(Uri imageUri, boolean deleteFile);

        void showImageError(int errorMsg);
    }

    /**
     * Only the three fragment types are accepted, because encodeRequestCode derives the thousands
     * digit from the view's class. Any other implementation throws IllegalStateException.
     */
    public ImagesPresenter(ImageViewInterface viewInterface, Activity activity) {
        if (!(viewInterface instanceof ProfileMainFragment) &&
                !(viewInterface instanceof FullPostFragment) &&
                !(viewInterface instanceof NewPostFragment))
            throw new IllegalStateException("ImageViewInterface must be a compatible fragment");
        this.view = viewInterface;
        this.activity = activity;
    }

    public void setSquarePicture(boolean square) {
        this.squareCrop = square;
    }

    /**
     * When permission is missing, ensurePermissions has already started a request or shown a
     * dialog or snack bar. A later grant of code 76 launches the camera from permissionResult.
     */
    public void showPhotoDialog() {
        if (checkCameraPermission()) launchCamera();
    }

    /**
     * Base codes must stay below 1000 for the digit split to hold. For example, camera request 200
     * from a FullPostFragment becomes 2200.
     */
    private int encodeRequestCode(int code) {
        /*
         * Format: [F]XXX, where f identifies the fragment and XXX the request code
         */
        if (view instanceof  ProfileMainFragment) code += 1000;
        else if (view instanceof FullPostFragment) code += 2000;
        else if (view instanceof NewPostFragment) code += 3000;

        return code;
    }

    /**
     * Integer division recovers the fragment constant, so 2200 / 1000 gives 2, which is
     * FULL_POST_FRAGMENT. The method is static so a host can route a result before it reaches a
     * presenter.
     */
    public static int getFragmentFromRequestCode(int code) {
        return code / 1000;
    }

    /**
     * The remainder recovers the base code, so 2200 % 1000 gives 200.
     */
    private static int stripFragmentOffset(int code) {
        return code % 1000;
    }

    /**
     * Nothing is started while permission is missing. Otherwise a chooser for any image type is
     * opened, and its result is handled as code 201 in onActivityResult.
     */
    public void getPhotoFromGallery() {
        if (checkGalleryPermission()) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                    encodeRequestCode(201));
        }
    }

    /**
     * The photo is stored before the check so permissionResult can replay it if permission must
     * first be asked. When permission is held, the photo loads uncropped with deleteFile false and
     * the pending value is cleared.
     */
    public void setAttachedPhoto(Uri photo) {
        this.pendingPhoto = photo;
        if (checkGalleryPermission()) {
            view.loadImage(photo, false);
            pendingPhoto = null;
        }
    }

    /**
     * The gallery path needs both storage permissions and uses preference key
     * hasRequestCameraPermission with request code 75.
     */
    private boolean checkGalleryPermission() {
        return ensurePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, "hasRequestCameraPermission",
                75);
    }

    /**
     * The camera path checks only write storage and uses key hasRequestRealCameraPermission with
     * code 76.
     */
    private boolean checkCameraPermission() {
        return ensurePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                "hasRequestRealCameraPermission", 76);
    }

    /**
     * Returns true only when every listed permission is granted. When one is missing it takes
     * exactly one visible action and returns false.
     */
    private boolean ensurePermissions(String[] permissions, String prefName, int permissionsRequestCode) {
        boolean hasPermission = true;
        for(String perm : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(AppApplication.getContext(),
                    perm);
            hasPermission = hasPermission && (permissionState == PackageManager.PERMISSION_GRANTED);
        }

        if (!hasPermission) {
            // The rationale is checked for the first permission only. Without a rationale, a false
            // preference flag means nothing was asked yet, so a request is sent. A true flag leads
            // to the snack bar instead of a new request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                boolean hasRequest = AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE)
                        .getBoolean(prefName, false);
                if (!hasRequest) {
                    requestPermissions(permissions, prefName, permissionsRequestCode);
                } else {
                    // Code 76 selects the camera variants of the view prompts, and any other code
                    // selects the gallery variants.
                    if (permissionsRequestCode == 76) {
                        view.showCameraPermissionsSnackBar();
                    } else {
                        view.showPermissionsSnackBar();
                    }
                }
            } else {
                // When the system wants a rationale, an explanation dialog is shown instead of
                // requesting.
                if (permissionsRequestCode == 76) {
                    view.showCameraPermissionExplanationDialog();
                } else {
                    view.showPermissionExplanationDialog();
                }
            }
        }

        return hasPermission;
    }

    /**
     * Requests directly, skipping the rationale checks, with the same key and code 75 so
     * permissionResult handles the answer.
     */
    public void askPhotoFromGalleryPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, "hasRequestCameraPermission",
                75);
    }

    /**
     * Camera counterpart of the gallery request, answered through code 76 in permissionResult.
     */
    public void askCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                "hasRequestRealCameraPermission", 76);
    }

    /**
     * The flag is set before requesting. A later denial without rationale then reads as a refusal
     * in ensurePermissions and shows the snack bar rather than repeating the request.
     */
    private void requestPermissions(String[] permissions, String prefName, int permissionsRequestCode) {
        AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).edit()
                .putBoolean(prefName, true).apply();
        ActivityCompat.requestPermissions(activity, permissions, permissionsRequestCode);
    }

    /**
     * Does nothing when no activity handles image capture or when MediaStorageUtils returns no
     * temp file.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File temp = MediaStorageUtils.getCameraTempFile();
            if (temp != null) {
                // A FileProvider content URI, built with the authority from resources, lets the
                // camera app write into the app's temp file.
                Uri outputFileUri = FileProvider.getUriForFile(AppApplication.getContext(),
                        AppApplication.getInstance().getString(R.string.app_file_provider_authority),
                        temp);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // Read and write access is granted to every activity that matches the intent,
                // because whichever camera app runs must write the output URI.
                List<ResolveInfo> resInfoList = AppApplication.getContext().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    AppApplication.getContext().grantUriPermission(packageName, outputFileUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                activity.startActivityForResult(intent,
                        encodeRequestCode(200));
            }
        }
    }

    /**
     * Each branch compares the code with its fragment offset stripped, so the same handling serves
     * all three hosts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RC.log(Log.INFO, "ImagePresenter onActivityResult: request: " + requestCode + " " +
             "result: " + resultCode);
        // The camera wrote into the temp file, so cropping starts from that file with deleteSource
        // true.
        if (stripFragmentOffset(requestCode) ==  200
                && resultCode == Activity.RESULT_OK) {
            openCropper(Uri.fromFile(MediaStorageUtils.getCameraTempFile()), true);
        }

        // URIs whose text contains provider are turned into a file path through the MediaStore
        // DATA column. Other URIs go to the cropper unchanged.
        if (stripFragmentOffset(requestCode) ==  201
                && resultCode == Activity.RESULT_OK) {
            if (data.getData().toString().contains("provider")) {
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor;
                // For a last segment such as image:42, the part after the colon is used as the
                // MediaStore id, giving selection _id=42. The query targets the external or
                // internal images table depending on whether external storage is mounted.
                if(data.getData().getLastPathSegment().contains(":")){
                    String image_id = data.getData().getLastPathSegment().split(":")[1];
                    Uri uri_folder = (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    cursor = activity.getContentResolver().query(uri_folder, projection, MediaStore.Images.Media._ID + "=" + image_id, null, null);
                }else{
                    cursor = activity.getContentResolver().query(data.getData(), projection, null, null, null);
                }
                // A null or empty cursor or a missing column throws here, and the catch reports
                // the error and shows it.
                try {
                    cursor.moveToFirst();
                    String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                    if (path != null) {
                        openCropper(Uri.fromFile(new File(path)), false);
                    } else {
                        RC.log(Log.ERROR, "Error opening image");
                        view.showImageError(R.string.error_opening_image);
                    }
                } catch (Exception e) {
                    if (cursor != null) cursor.close();
                    RC.report(e);
                    view.showImageError(R.string.error_opening_image);
                }
            } else {
                openCropper(data.getData(), false);
            }
        }

        // Crop result, with request code 125 plus the fragment offset.
        if (stripFragmentOffset(requestCode) == 125) {
            if (resultCode == Activity.RESULT_OK) {
                RC.log(Log.DEBUG, "Crop result width: "
                        + data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 0) +
                        "  height: " + data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 0));
                // A missing extra reads as 0, so it is rejected too. For example, a 1080 by 280
                // crop fails because its height is below 300.
                if (data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 0) < 300 ||
                        data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 0) < 300) {
                    view.showImageError(R.string.error_image_min_resolution);
                    RC.log(Log.DEBUG, "error imatge petita");
                    return;
                }

                final Uri croppedImageUri = UCrop.getOutput(data);
                if (croppedImageUri == null) {
                    view.showImageError(R.string.error_cropping_image);
                    RC.report(new Throwable("Error cropping 1, ucrop.getoutput == null"));
                } else {
                    // The deletable flag comes only from the cropped file's name prefix cam.
                    boolean isFromCamera = croppedImageUri.getLastPathSegment().startsWith("cam");
                    view.loadImage(croppedImageUri, isFromCamera);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // On a crop error, any destination file is deleted first. The library's error is
                // then reported, or a generic throwable when it has none, before the view shows an
                // error.
                Uri croppedImageUri = UCrop.getOutput(data);
                File f = null;
                if (croppedImageUri != null) {
                    try {
                        f = new File(croppedImageUri.getPath());
                    } catch (NullPointerException e ) {
                        RC.log(Log.ERROR, "f = new File(croppedImageUri.getPath());");
                        RC.report(e);
                    }
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                }

                RC.log(Log.ERROR, "Error cropping, croppedImageUri = " +
                        (croppedImageUri != null ? croppedImageUri.toString() : "null"));
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    RC.report(cropError);
                } else {
                    RC.report(new Throwable("Error cropping 2, resultCode == UCrop.RESULT_ERROR"));
                }
                view.showImageError(R.string.error_cropping_image);
            }
        }

    }

    /**
     * Rejects a null source or any format other than JPEG or PNG. It then builds themed crop
     * options with quality 90 and output of at most 1080 by 1080, and asks MediaStorageUtils for a
     * destination, passing deleteSource along. The crop starts with code 125 plus the offset.
     */
    private void openCropper(Uri sourceUri, boolean deleteSource) {
        if (sourceUri == null) {
            view.showImageError(R.string.error_opening_image);
            RC.report(new Throwable("openCropper sourceUri == null"));
        } else if (!isSupportedImageFormat(sourceUri)) {
            view.showImageError(R.string.error_unsupported_format);
        } else {
            UCrop.Options options = new UCrop.Options();
            options.setToolbarTitle(AppApplication.getInstance().getString(R.string.generic_resize_image));
            options.setStatusBarColor(ContextCompat.getColor(AppApplication.getContext(), R.color.statusBarBackground));
            options.setToolbarColor(ContextCompat.getColor(AppApplication.getContext(), R.color.actionBarBackground));
            options.setToolbarWidgetColor(ContextCompat.getColor(AppApplication.getContext(), R.color.actionBarText));
            options.setActiveWidgetColor(ContextCompat.getColor(AppApplication.getContext(), R.color.icon));
            options.setCropFrameColor(ContextCompat.getColor(AppApplication.getContext(), R.color.icon));
            options.setCompressionQuality(90);
            options.withMaxResultSize(1080, 1080);
            Uri destinationUri = MediaStorageUtils.getTemporalUri(deleteSource);
            if (destinationUri == null) {
                view.showImageError(R.string.error_opening_image);
                RC.report(new Throwable("openCropper destinationUri == null"));
            } else {
                RC.log(Log.DEBUG, "Crop source URI: " + sourceUri.toString());
                RC.log(Log.DEBUG, "Crop destination URI: " + destinationUri.toString());
                // A square crop locks the ratio to 1:1. Otherwise cropping starts at 1 to 0.75,
                // which is 4:3, and the user may resize freely.
                if (squareCrop) {
                    options.withAspectRatio(1.0F, 1.0F);
                    options.setFreeStyleCropEnabled(false);
                } else {
                    options.withAspectRatio(1.0F, 0.75F);
                    options.setFreeStyleCropEnabled(true);
                }
                UCrop.of(sourceUri, destinationUri)
                        .withOptions(options)
                        .start(activity, encodeRequestCode(125));
            }
        }
    }

    /**
     * Takes the raw permission code, 75 or 76, with no fragment offset. granted stays true only
     * when every result entry is PERMISSION_GRANTED. On success the interrupted action resumes and
     * the flag is reset, so a later loss of permission asks again instead of showing the snack
     * bar.
     */
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 75:
                granted = true;
                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    // A pending attached photo takes priority over opening the gallery.
                    if (pendingPhoto != null) {
                        setAttachedPhoto(pendingPhoto);
                    } else {
                        getPhotoFromGallery();
                    }

                    AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).edit()
                            .putBoolean("hasRequestCameraPermission", false).apply();
                }
                break;
            case 76:
                granted = true;
                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    launchCamera();
                    AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).edit()
                            .putBoolean("hasRequestRealCameraPermission", false).apply();
                }
                break;
        }
    }

    /**
     * Cleanup of temporary image files is delegated to MediaStorageUtils.
     */
    public void deleteRemainingImages() {
        MediaStorageUtils.deleteFiles();
    }

    /**
     * Decodes only the image header through inJustDecodeBounds, which reads the MIME type without
     * loading pixels. Only JPEG and PNG pass, and a null stream or any exception yields false.
     */
    private boolean isSupportedImageFormat(Uri uri) {
        boolean result = false;

        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            String mimeType = options.outMimeType;

            if ("image/jpeg".equals(mimeType) || "image/png".equals(mimeType)) {
                result = true;
            }

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

}
