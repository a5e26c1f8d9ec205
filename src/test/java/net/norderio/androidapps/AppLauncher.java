/*
 * Resolves the manifest's launcher activity and builds it with the intent that names it. It then
 * takes each activity that screen starts as the next screen, until one starts nothing within five
 * seconds. Every screen is built from the intent that opened it, so extras pass along as they do
 * on a device. The last screen's visible texts are printed and its decor view is drawn into a PNG.
 */
package net.norderio.androidapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, against the stand-in API server, follows the screens
 * it opens until it settles, then prints the screen's texts and writes target/screen.png.
 * Run by the README's start command; not one of the tests. It runs the manifest's own
 * AppApplication, not the tests' TestAppApplication.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Stub.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // This is the activity of this package that handles MAIN with the LAUNCHER category; if
        // there is none, resolveActivity gives null and this line throws.
        String launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(app, launcher);
        Activity screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Activity current = screen;
            Intent[] next = new Intent[1];
            // Each screen gets 5000 ms of wall time. Every pass moves the looper clock 20 ms and
            // sleeps 20 ms, so there are about 250 passes at most, and background threads get time
            // to post their results.
            long end = System.currentTimeMillis() + 5000;
            while (next[0] == null && System.currentTimeMillis() < end) {
                // the clock moves too, so delayed work (such as Picasso's image delivery) runs
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                next[0] = shadowOf(current).getNextStartedActivity();
                Thread.sleep(20);
            }
            // An intent with no component, such as an implicit VIEW, also ends the loop, since it
            // cannot be built by class name.
            intent = next[0] != null && next[0].getComponent() != null ? next[0] : null;
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Showing: " + screen.getClass().getName());
        printTexts(root);
        // The size comes from the layout done by setup(); a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false for a view that is gone or invisible, or that has a hidden ancestor, so
        // a hidden subtree is skipped whole. Texts print depth-first, and empty ones are left out.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
