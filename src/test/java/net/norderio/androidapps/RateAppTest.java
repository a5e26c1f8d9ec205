package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.utils.RateAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rate-app card of the post lists and the rules of when it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private SharedPreferences prefs;

    @Before
    public void server() throws Exception {
        Stub.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Publishes posts through the app's upload call, so the featured list reaches the card's row. */
    private static void publish(int count) throws Exception {
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "post.jpg");
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(Uri.fromFile(jpg));
        for (int i = 0; i < count; i++) {
            boolean[] done = {false};
            new UploadPostParser(new UploadPostParser.UploadPostListener() {
                @Override
                public void onUploadPostSuccess(ArrayList<Medal> medals, Points points) {
                    done[0] = true;
                }

                @Override
                public void onUploadPostError(SimpleArrayMap<String, String> errors) {
                    throw new AssertionError(errors.toString());
                }
            }, 1, "Post " + i, "A post", 1, false, pictures).execute();
            Stub.until(() -> done[0]);
        }
    }

    @Test
    public void rateOpensTheStoreAndIsNotAskedAgain() throws Exception {
        MoreTest.nick();
        publish(5);
        prefs.edit().putLong("installationTimestamp", System.currentTimeMillis() - 5 * DAY).putInt("numTimes", 20).commit();
        MainActivity main = MoreTest.start().get();
        ViewPager pager = main.findViewById(R.id.posts_fragment_container);
        RecyclerView list = ((MainPagerAdapter) pager.getAdapter()).getFragmentFeatured().getView().findViewById(R.id.posts_list);
        Stub.until(() -> list.getAdapter().getItemCount() > 6);
        list.scrollToPosition(6);
        Stub.until(() -> list.findViewHolderForAdapterPosition(6) != null);
        View card = list.findViewHolderForAdapterPosition(6).itemView;
        TextView title = card.findViewById(R.id.row_review_title);
        assertEquals("Are you enjoying Androidapps?", title.getText().toString());

        card.findViewById(R.id.row_review_action_right).performClick();
        assertEquals("Would you rate us in the store?", title.getText().toString());
        card.findViewById(R.id.row_review_action_right).performClick();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=net.norderio.androidapps", store.getDataString());
        assertEquals("Thank you for using Androidapps!", title.getText().toString());
        assertFalse(RateAppUtils.mustShow());
    }

    @Test
    public void cardWaitsForUseAndLaterWaitsTwoDaysButNeverIsForGood() throws Exception {
        RateAppUtils.addAppInit();
        prefs.edit().putInt("numTimes", 11).commit();
        assertFalse(RateAppUtils.mustShow());
        prefs.edit().putLong("installationTimestamp", System.currentTimeMillis() - 4 * DAY).commit();
        assertTrue(RateAppUtils.mustShow());

        RateAppUtils.rateLater();
        assertFalse(RateAppUtils.mustShow());
        prefs.edit().putLong("rateAppLastTimeShowed", System.currentTimeMillis() - 3 * DAY).commit();
        assertTrue(RateAppUtils.mustShow());

        RateAppUtils.neverRate();
        assertFalse(RateAppUtils.mustShow());
    }
}
