/*
 * Drives ExplorerActivity under Robolectric from three ways in: the More page of MainActivity, the
 * category of a FullPostActivity, and a plain intent with a "default" extra. It checks the filter
 * cards, the paged posts list, the filters button and the result code the explorer hands back.
 * Each screen that the app starts is built from the intent captured with
 * shadowOf(...).getNextStartedActivity(), so it starts with the same extras the app gave it. The
 * helpers read views from the laid-out decor view. option searches the filter cards for an option
 * by its text, and loaded must run before the posts list is read, because the list only turns
 * visible once posts have arrived.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;

import net.norderio.androidapps.ui.activities.ExplorerActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.adapters.PostsListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The explorer: its filters, the posts they select, and the ways to it, joined to the stand-in
 * server. Each test has a fresh user with one post of its own in the first category (Food).
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

    /**
     * Set before every test to the id Stub.publish returns; the category test expects this post
     * first in the explorer it opens.
     */
    private int postId;

    @Before
    public void signUpInitAndPublish() throws Exception {
        Stub.start();
        Stub.signUp(Stub.nick("ex"));
        Stub.boot();
        // Publishing follows signUp and boot, so the post belongs to the user just signed up.
        postId = Stub.publish(1, "Ranked", "A post", 1);
    }

    private static View screen(Activity activity) {
        // RecyclerViews get their children only after layout, so every lookup goes through the
        // laid-out decor view rather than the raw activity.
        return Stub.laidOut(activity.getWindow().getDecorView());
    }

    private static RecyclerView list(Activity activity, int id) {
        return screen(activity).findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The option with this text among the filters. */
    private static View option(Activity activity, String text) {
        // Walks every filter card, then each TableLayout row, then each option in the row, and
        // returns the first option whose R.id.text equals the text exactly. Only cards currently
        // attached to the RecyclerView are searched, so an option on an unlaid card ends in the
        // AssertionError below.
        RecyclerView filters = list(activity, R.id.filters_list);
        for (int i = 0; i < filters.getChildCount(); i++) {
            TableLayout table = filters.getChildAt(i).findViewById(R.id.options_layout);
            for (int r = 0; r < table.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) table.getChildAt(r);
                for (int o = 0; o < row.getChildCount(); o++)
                    if (text(row.getChildAt(o), R.id.text).equals(text))
                        return row.getChildAt(o);
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static MenuItem filtersButton(Activity activity) {
        // The filters action is taken by its menu position, not its id; the tests read its
        // visibility (is a filter chosen) and its title ("Filters" or "Hide filters").
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(C.MENU_POSITION_SHOW_FILTERS);
    }

    /** Waits for the posts of the chosen filters (the list shows once they are in). */
    private static void loaded(Activity activity) throws Exception {
        Stub.until(() -> activity.findViewById(R.id.posts_list).getVisibility() == View.VISIBLE);
    }

    /**
     * Looks only at the first filter card's options table; the tests expect stretched columns on a
     * default screen and not on an xxhdpi one.
     */
    private static boolean stretched(Activity activity) {
        return ((TableLayout) list(activity, R.id.filters_list).getChildAt(0).findViewById(R.id.options_layout))
                .isStretchAllColumns();
    }

    @Test
    public void fromMoreAFilterIsChosenItsPostsPagedAndBackResets() throws Exception {
        // Ten more posts plus the one from the @Before method make 11 in the category. That is one
        // more than the first page of 10 asserted below, so scrolling has to fetch a second page.
        for (int i = 0; i < 10; i++)
            Stub.publish(1, "Ranked", "A post", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.posts_fragment_container)).setCurrentItem(4, false);
        Stub.until(() -> main.findViewById(R.id.more_explore) != null);
        main.findViewById(R.id.more_explore).performClick();
        ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        RecyclerView filters = list(activity, R.id.filters_list);
        // Three filter cards; the second holds a single option whose text is read directly.
        assertEquals(3, filters.getChildCount());
        assertEquals("Category", text(filters.getChildAt(0), R.id.name));
        assertEquals("Kind of post", text(filters.getChildAt(2), R.id.name));
        assertEquals("Taken with the camera", text(filters.getChildAt(1), R.id.text));
        assertTrue(stretched(activity));
        // With no filter chosen, the filters button stays hidden.
        assertFalse(filtersButton(activity).isVisible());

        // Choosing an option starts the posts query; once they load, the filters collapse and the
        // button shows with the title "Filters".
        option(activity, "Food").performClick();
        loaded(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.filters_layout).getVisibility());
        assertEquals("Filters", filtersButton(activity).getTitle().toString());
        RecyclerView posts = list(activity, R.id.posts_list);
        assertEquals(10, ((PostsListAdapter) posts.getAdapter()).getPosts().size());
        // Scrolling far past the end of the first 10 posts is what asks for the next page.
        posts.scrollBy(0, 100000);
        Stub.until(() -> ((PostsListAdapter) posts.getAdapter()).getPosts().size() > 10);

        // The action toggles the filters: the first click opens them and retitles the button, the
        // second closes them.
        shadowOf(activity).clickMenuItem(R.id.show_filters_action);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filters_layout).getVisibility());
        assertEquals("Hide filters", filtersButton(activity).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.show_filters_action);
        assertEquals(View.GONE, activity.findViewById(R.id.filters_layout).getVisibility());

        // An upward fling on the strip under the filters closes them too.
        shadowOf(activity).clickMenuItem(R.id.show_filters_action);
        View strip = activity.findViewById(R.id.filters_layout_bottom);
        long t = SystemClock.uptimeMillis();
        // Down at y=90, move to 50, up at 10 within 20 ms: an 80-pixel upward swipe. The wait
        // below idles the main looper 100 ms at a time so the close can finish before the
        // visibility check.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 90, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 10, 0));
        Stub.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.findViewById(R.id.filters_layout).getVisibility() == View.GONE;
        });

        // With a filter chosen, the first back press clears the choice and hides the button
        // instead of finishing; only the second back press finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(filtersButton(activity).isVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPostsCategoryOpensItWithThatFilterChosenToDrop() throws Exception {
        FullPostActivity post = Robolectric.buildActivity(FullPostActivity.class,
                new Intent().putExtra("postId", postId)).setup().get();
        // The category view is clicked only after the post has loaded and loading_layout is gone.
        Stub.until(() -> post.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        screen(post).findViewById(R.id.category).performClick();
        Intent explore = shadowOf(post).getNextStartedActivity();
        assertEquals(ExplorerActivity.class.getName(), explore.getComponent().getClassName());

        // On a dense screen the category's options keep their own width.
        RuntimeEnvironment.setQualifiers("+xxhdpi");
        ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class, explore).setup().get();
        loaded(activity);
        // Opened from the category, the explorer loads posts without a click, and the user's own
        // post comes first.
        assertEquals(postId, ((PostsListAdapter) list(activity, R.id.posts_list).getAdapter()).getPosts().get(0).getId());
        assertEquals("Filters", filtersButton(activity).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.show_filters_action);
        View food = option(activity, "Food");
        // A chosen option shows its close icon; clicking it again drops the filter, hides the
        // posts list and the button, and brings back the screen with no choice made.
        assertEquals(View.VISIBLE, food.findViewById(R.id.close).getVisibility());
        food.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.posts_list).getVisibility());
        assertFalse(filtersButton(activity).isVisible());
        assertFalse(stretched(activity));
    }

    @Test
    public void likesInItsListAndInAPostOpenedFromItReachTheList() throws Exception {
        // With the "default" extra set to 1, the explorer loads posts without any option being
        // clicked, as the loaded call below shows.
        ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class,
                new Intent().putExtra("default", 1)).setup().get();
        loaded(activity);
        View row = list(activity, R.id.posts_list).getChildAt(0);
        // Liking from the list raises the count to "1" and sets the result code, so the screen
        // below learns that actions were done.
        row.findViewById(R.id.likes_layout).performClick();
        Stub.until(() -> text(list(activity, R.id.posts_list).getChildAt(0), R.id.likes).equals("1"));
        assertEquals(C.RESULT_DONE_ACTIONS, shadowOf(activity).getResultCode());

        // The comments area of a row starts FullPostActivity. The post is already liked there, so
        // the like click in it removes the like. Passing its result back through receiveResult is
        // what brings the list's count back to "0".
        list(activity, R.id.posts_list).getChildAt(0).findViewById(R.id.comments_layout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        FullPostActivity post = Robolectric.buildActivity(FullPostActivity.class, open).setup().get();
        Stub.until(() -> post.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        screen(post).findViewById(R.id.likes_layout).performClick();
        Stub.until(() -> shadowOf(post).getResultIntent() != null);
        shadowOf(activity).receiveResult(open, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        assertEquals("0", text(list(activity, R.id.posts_list).getChildAt(0), R.id.likes));
    }
}
