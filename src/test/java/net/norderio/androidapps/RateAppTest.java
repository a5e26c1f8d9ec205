/*
 * Checks when RateAppUtils.mustShow lets the rate-app card appear, and drives that card in the
 * featured posts list to the store. The counters it reads, "numTimes", "installationTimestamp" and
 * "rateAppLastTimeShowed", are written straight into the preferences from Stub.prefs(null), so a
 * test can move time back by days without waiting.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

    /**
     * One day in milliseconds, 86,400,000. The 1000L factor makes the product long, and it is
     * subtracted from System.currentTimeMillis to date a timestamp in the past.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private SharedPreferences prefs;

    @Before
    public void server() throws Exception {
        Stub.start();
        // Every test writes its counters into these preferences before it calls RateAppUtils.
        prefs = Stub.prefs(null);
    }

    @Test
    public void rateOpensTheStoreAndIsNotAskedAgain() throws Exception {
        Stub.signUp(Stub.nick("m"));
        for (int i = 0; i < 5; i++)
            Stub.publish(1, "Post " + i, "A post", 1);
        // An install five days old and 20 launches satisfy the rules, so the card is inserted into
        // the list.
        prefs.edit().putLong("installationTimestamp", System.currentTimeMillis() - 5 * DAY).putInt("numTimes", 20).commit();
        MainActivity main = Stub.launch().get();
        ViewPager pager = main.findViewById(R.id.posts_fragment_container);
        RecyclerView list = ((MainPagerAdapter) pager.getAdapter()).getFragmentFeatured().getView().findViewById(R.id.posts_list);
        // The card is expected at adapter position 6, so at least seven items must be loaded
        // before it can be scrolled to.
        Stub.until(() -> list.getAdapter().getItemCount() > 6);
        // Scrolling binds position 6, so that its view holder exists and can be found.
        list.scrollToPosition(6);
        Stub.until(() -> list.findViewHolderForAdapterPosition(6) != null);
        View card = list.findViewHolderForAdapterPosition(6).itemView;
        TextView title = card.findViewById(R.id.row_review_title);
        assertEquals("Are you enjoying Androidapps?", title.getText().toString());

        // The right action answers yes, which moves the card from its first question to the store
        // question.
        card.findViewById(R.id.row_review_action_right).performClick();
        assertEquals("Would you rate us in the store?", title.getText().toString());
        card.findViewById(R.id.row_review_action_right).performClick();

        // The store is started through the application, so the intent is read from the
        // application's shadow and not the activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=net.norderio.androidapps", store.getDataString());
        assertEquals("Thank you for using Androidapps!", title.getText().toString());
        // Once the user has rated, the card is no longer due.
        assertFalse(RateAppUtils.mustShow());
    }

    @Test
    public void cardWaitsForUseAndLaterWaitsTwoDaysButNeverIsForGood() throws Exception {
        RateAppUtils.addAppInit();
        // 11 launches are not enough on their own, because installation was just recorded by
        // addAppInit.
        prefs.edit().putInt("numTimes", 11).commit();
        assertFalse(RateAppUtils.mustShow());
        // Moving installation four days back, with the 11 launches kept, makes the card due.
        prefs.edit().putLong("installationTimestamp", System.currentTimeMillis() - 4 * DAY).commit();
        assertTrue(RateAppUtils.mustShow());

        // rateLater records the current time as the last showing, so the card is held back right
        // away.
        RateAppUtils.rateLater();
        assertFalse(RateAppUtils.mustShow());
        // A last showing three days old is long enough for the card to be due again.
        prefs.edit().putLong("rateAppLastTimeShowed", System.currentTimeMillis() - 3 * DAY).commit();
        assertTrue(RateAppUtils.mustShow());

        RateAppUtils.neverRate();
        // After neverRate, mustShow is false even though the three-day-old showing would otherwise
        // allow it.
        assertFalse(RateAppUtils.mustShow());
    }
}
