/*
 * Covers the publishing flow of NewPostActivity, started for a result from the FAB menu of a
 * logged-in MainActivity or from a picture shared to the app. The private helpers play the outside
 * apps: fromGallery and shoot answer the gallery and camera requests, then crop answers the uCrop
 * request. fill sets the text fields and the category, and publish waits for the screen to finish
 * with its result. Pictures show up as children of photos_layout, always one more than the number
 * of pictures added, e.g. one picture gives 2 children. The tests also check each validation
 * error, the draft kept in the "draft" preferences, parceling of PostType, and the
 * storage-permission requests, whose codes are 75 and 76.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.clans.fab.FloatingActionButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.time.Duration;

import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.fragments.templates.NewPostFragment;
import net.norderio.androidapps.ui.presenters.NewPostPresenter;
import net.norderio.androidapps.utils.MediaStorageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Publishing: NewPostActivity opened from the FAB or from a shared picture, pictures through the
 * gallery or the camera and uCrop, validation, drafts and the permission flow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPostTest {

    /**
     * Granting both permissions up front lets a gallery tap go straight to the picker without a
     * permission request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The host activity shared by the helpers: fab clicks its menu, and results from
     * NewPostActivity are handed back to it.
     */
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        Stub.start();
        Stub.signUp(Stub.nick("pub"));
        main = Stub.launch().get();
    }

    /**
     * Two gallery pictures, a title, a description and category 2 are published. The result goes
     * back to MainActivity, which switches to page 1, shows the new post and a checkpoint
     * snackbar.
     */
    @Test
    public void multiPicturePostReachesTheTimeline() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        IntentForResult start = fab("Photos");
        NewPostActivity a = open(start);
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.multipicture_fragment));
        fromGallery(a, 0);
        fromGallery(a, 1);
        // Two pictures plus one empty slot give 3 children.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.photos_layout)).getChildCount());
        fill(a, "My two pictures", "Taken today", 2);
        publish(a);
        // The two activities are built separately, so the result of NewPostActivity is handed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(start.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        Stub.until(() -> Stub.find(main, "My two pictures") != null);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.posts_fragment_container)).getCurrentItem());
        assertNotNull(main.getWindow().getDecorView().findViewById(R.id.checkpoint_snackbar_title));
    }

    /**
     * A fake camera app is registered so that ACTION_IMAGE_CAPTURE resolves. One shot alone is
     * refused with the "at least 2 images" alert, and a second shot makes the post publishable.
     */
    @Test
    public void choicePostNeedsTwoCameraPictures() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        NewPostActivity a = open(fab("Which one?"));
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.choice_fragment));

        // The first shot asks for storage first (request 76); the camera opens once it is granted.
        tapSlot(a, 0, "Camera");
        // Stub.permissionRequest gives the code of the pending request and is passed true here,
        // the answer the camera needs before it opens.
        assertEquals(76, Stub.permissionRequest(a, true));
        shoot(a);
        fill(a, "Red or orange?", "Pick one", 1);
        a.findViewById(R.id.submit_button).performClick();
        assertEquals(a.getString(R.string.error_min_2_images), Stub.alert(null));

        tapSlot(a, 1, "Camera");
        shoot(a);
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.photos_layout)).getChildCount());
        publish(a);
    }

    /**
     * Submitting an incomplete form reports the first missing part in this order: image, title,
     * description, category. None of the refusals shows a progress dialog or closes the screen.
     */
    @Test
    public void eachMissingFieldShowsItsErrorAndSendsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        NewPostActivity a = open(fab("Photos"));
        View submit = a.findViewById(R.id.submit_button);
        submit.performClick();
        assertEquals(a.getString(R.string.error_image_required), Stub.alert(null));
        fromGallery(a, 0);
        submit.performClick();
        assertEquals(a.getString(R.string.error_title_required), fieldError(a, R.id.title));
        // Category 0 counts as no category, since the same form with 1 passes that check further
        // down.
        fill(a, "Title", "", 0);
        submit.performClick();
        assertEquals(a.getString(R.string.error_description_required), fieldError(a, R.id.description));
        fill(a, "Title", "Description", 0);
        submit.performClick();
        assertEquals(a.getString(R.string.error_category_required), Stub.alert(null));

        // The title field keeps 100 characters; the presenter refuses a longer one all the same.
        String longTitle = new String(new char[101]).replace('\0', 't');
        fill(a, longTitle, "Description", 1);
        assertEquals(100, ((EditText) a.findViewById(R.id.title).findViewById(R.id.edit_text)).length());
        // A separate presenter on the same fragment gets the full 101 characters, which the field
        // would have cut to 100, so its own length check is reached.
        NewPostPresenter presenter = new NewPostPresenter(
                (NewPostFragment) a.getSupportFragmentManager().findFragmentById(R.id.multipicture_fragment));
        presenter.addImage(Stub.picture(), false);
        presenter.setCategoryId(1);
        presenter.submit(longTitle, "Description");
        assertEquals(a.getString(R.string.error_title_too_long), Stub.alert(null));

        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog);
        assertFalse(a.isFinishing());
    }

    /**
     * The draft lifecycle. Back with neutral keeps editing, and back with positive saves the draft
     * and closes the screen. While a draft exists the FAB starts nothing and asks about it
     * instead, with different texts for the same or another post type. Positive resumes the draft
     * with its title and picture, and discarding it deletes the saved picture file and lets the
     * FAB start a post again.
     */
    @Test
    public void draftIsKeptResumedOrDropped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        NewPostActivity a = open(fab("Photos"));
        fromGallery(a, 0);
        fill(a, "Half done", "", 0);
        a.onBackPressed();
        Stub.press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // A draft of another type blocks the new post, so nothing is started and the alert names
        // the draft's type.
        assertNull(fab("Which one?"));
        assertEquals(main.getString(R.string.publish_draft_exists_other, "Photos"), Stub.alert(null));
        Stub.press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(fab("Photos"));
        assertEquals(main.getString(R.string.publish_draft_exists_same), Stub.alert(null));
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        NewPostActivity resumed = open(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("Half done", ((EditText) resumed.findViewById(R.id.title).findViewById(R.id.edit_text)).getText().toString());
        assertEquals(2, ((ViewGroup) resumed.findViewById(R.id.photos_layout)).getChildCount());
        // The "images" preference holds the uri of the picture saved with the draft.
        File picture = new File(Uri.parse(main.getSharedPreferences("draft", 0).getString("images", "")).getPath());
        assertTrue(picture.exists());

        resumed.onBackPressed();
        Stub.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(resumed.isFinishing());
        assertFalse(picture.exists());
        assertNotNull(fab("Photos"));
    }

    /**
     * A picture shared to the app goes through the splash screen to MainActivity, which asks for a
     * post type in the "post_photo" dialog and passes the picture on as attachedPhoto. Without
     * storage access the picture waits for request 75, and after the grant it fills the first
     * slot, giving 2 children.
     */
    @Test
    public void sharedPictureOpensTheChosenPostType() throws Exception {
        Uri shared = Stub.picture();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        MainActivity host = Robolectric.buildActivity(MainActivity.class, Stub.next(Stub.splash(send).get())).setup().get();
        Stub.until(() -> host.getSupportFragmentManager().findFragmentByTag("post_photo") != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(0);
        dialog.findViewById(R.id.buttonAccept).performClick();
        IntentForResult start = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(shared, start.intent.getParcelableExtra("attachedPhoto"));

        // Without storage access the picture waits for the permission, then fills the first slot.
        NewPostActivity a = open(start);
        assertEquals(75, Stub.permissionRequest(a, true));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.photos_layout)).getChildCount());
    }

    /**
     * A PostType parsed from JSON with no image must survive a parcel round trip, coming back with
     * its name and a null icon.
     */
    @Test
    public void postTypeWithoutImageGoesThroughAParcel() throws Exception {
        PostType type = PostType.parse(new JSONObject("{\"id\": 4, \"name\": \"Notes\", \"template\": 1}"));
        Parcel parcel = Parcel.obtain();
        type.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte that was written.
        parcel.setDataPosition(0);
        PostType copy = PostType.CREATOR.createFromParcel(parcel);
        assertEquals("Notes", copy.getName());
        assertNull(copy.getIcon());
    }

    /**
     * A refused storage request starts no picker. The next tap shows a snackbar whose link opens
     * the app's system settings page. When the system asks for a rationale, the explanation alert
     * comes before the request, and the chooser opens only after the grant.
     */
    @Test
    public void deniedStorageLeadsToTheSettingsThenAsksAgain() throws Exception {
        NewPostActivity a = open(fab("Photos"));
        tapSlot(a, 0, "Gallery");
        assertEquals(75, Stub.permissionRequest(a, false));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Asked once and refused: a snackbar links to the app's settings.
        tapSlot(a, 0, "Gallery");
        Stub.until(() -> Stub.find(a, a.getString(R.string.permissions_photos_text)) != null);
        Stub.find(a, a.getString(R.string.permissions_enable_now)).performClick();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());

        // When the system wants a reason, the explanation comes first, then the request.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        tapSlot(a, 0, "Gallery");
        assertEquals(a.getString(R.string.permissions_explanation_storage), Stub.alert(null));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(75, Stub.permissionRequest(a, true));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    /** Picks a post type in the FAB menu; gives the NewPostActivity started, or null. */
    private IntentForResult fab(String type) {
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // drop what was started before
        }
        for (FloatingActionButton button : HomeTest.newPostTypes(main))
            if (type.equals(button.getLabelText()))
                button.performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * The activity is built from the same intent MainActivity started, so it gets the post-type
     * extras.
     */
    private static NewPostActivity open(IntentForResult start) {
        return Robolectric.buildActivity(NewPostActivity.class, start.intent).setup().get();
    }

    /** Taps a picture slot and picks the camera or the gallery in the sheet it opens. */
    private static void tapSlot(Activity a, int slot, String source) throws Exception {
        ((ViewGroup) a.findViewById(R.id.photos_layout)).getChildAt(slot).performClick();
        Stub.until(() -> true);
        // The sheet opened by the tap is the latest dialog and has to be showing before a source
        // is picked by its label.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        Stub.find(sheet.getWindow().getDecorView(), source).performClick();
        Stub.until(() -> true);
    }

    /**
     * The gallery answers with a picture uri from Stub.picture, and the crop step follows every
     * pick.
     */
    private static void fromGallery(Activity a, int slot) throws Exception {
        tapSlot(a, slot, "Gallery");
        IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Stub.picture()));
        crop(a);
    }

    /** Plays the camera app: writes the shot to the file behind the FileProvider uri it gets. */
    private static void shoot(Activity a) throws Exception {
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(a.getString(R.string.app_file_provider_authority), output.getAuthority());
        Stub.picture(MediaStorageUtils.getCameraTempFile());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(a);
    }

    /** Plays uCrop: writes the cropped picture to its output and answers with uCrop's extras. */
    private static void crop(Activity a) throws Exception {
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3125, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Stub.picture(new File(out.getPath()));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, out)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 640)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 480));
        Stub.until(() -> true);
    }

    /**
     * The title and description are compound views, so the text goes into their inner edit_text.
     * The category is chosen by spinner position.
     */
    private static void fill(Activity a, String title, String description, int category) throws Exception {
        ((EditText) a.findViewById(R.id.title).findViewById(R.id.edit_text)).setText(title);
        ((EditText) a.findViewById(R.id.description).findViewById(R.id.edit_text)).setText(description);
        ((AppCompatSpinner) a.findViewById(R.id.category)).setSelection(category);
        Stub.until(() -> true);
    }

    /** Publishes and waits, letting the medal dialogs close by themselves, for result 345. */
    private static void publish(Activity a) throws Exception {
        a.findViewById(R.id.submit_button).performClick();
        // Each check moves the main looper forward one second, so timed medal dialogs can close
        // and the screen can finish.
        Stub.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return a.isFinishing();
        });
        assertEquals(C.RESULT_RELOAD_TIMELINE, shadowOf(a).getResultCode());
        // The result must carry pendingPoints for MainActivity to use.
        assertTrue(shadowOf(a).getResultIntent().hasExtra("pendingPoints"));
    }

    /**
     * Returns the TextInputLayout's error as a String, or null when none is shown, so tests can
     * assertNull on a field without an error.
     */
    private static String fieldError(Activity a, int field) {
        CharSequence error = ((TextInputLayout) a.findViewById(field).findViewById(R.id.text_input)).getError();
        return error == null ? null : error.toString();
    }
}
