/*
 * Drives the home screen under Robolectric against the stub server and checks that what the user
 * sees matches the data behind it: tabs for guests and users, the new-post menu, the exit dialog,
 * the one-time splash, and how the Featured and Timeline lists page, refresh, filter, retry and
 * open posts. Before each test the server starts, posts are seeded once, and the user is logged
 * out. Most tests call openMain, which waits until both lists hold posts, and then reach into the
 * pager adapter and the list adapters. rowTitles binds every post row and compares the titles
 * shown with the adapter's posts, so a row that hides or shifts a post is caught.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.activities.RegisterActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.adapters.PostsListAdapter;
import net.norderio.androidapps.ui.fragments.ListFragment;
import net.norderio.androidapps.ui.fragments.MoreFragment;
import net.norderio.androidapps.ui.fragments.NoLoggedFragment;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.presenters.LoginPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen: MainActivity's tabs, bar, menu and dialogs, the Featured and Timeline lists, and
 * the actions that screens above it carry back through the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * View type values the posts adapter reports for rows that are not posts; the tests compare
     * getItemViewType against them, and rowTitles skips them because they carry no post title.
     */
    private static final int AD = 10, REVIEW = 11, EXPLORER = 13, SUGGESTED = 14;

    /** Set once this test JVM's server holds the posts the lists page through. */
    private static boolean published;

    /**
     * Runs before every test, so each one starts with the server up, the seed posts in place and
     * no one logged in.
     */
    @Before
    public void serverWithPosts() throws Exception {
        Stub.start();
        // The seeding runs on the first test only: twenty "Post i" posts and one "Which one" post.
        // Later tests rely on it: paging Featured must reach twenty distinct posts, and the
        // Timeline must contain "Which one".
        if (!published) {
            Stub.signUp(Stub.nick("h"));
            for (int i = 0; i < 20; i++)
                Stub.publish(1, "Post " + i, "A picture", 1);
            Stub.publish(2, "Which one", "A picture", 2);
            published = true;
        }
        // Each test's own signUp calls therefore decide whether the screen opens for a guest or a
        // user; the first half of the tabs test relies on this to see the guest layout.
        LoginPresenter.logOut();
    }

    @Test
    public void tabsFollowTheLoginAndTheCurrentTabGoesToTop() throws Exception {
        // A guest gets four tabs with More last, and the third pager page is the not-logged-in
        // placeholder rather than Notifications.
        MainActivity guest = openMain();
        MainPagerAdapter tabs = tabs(guest);
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getItem(3) instanceof MoreFragment);
        guest.findViewById(R.id.item4).performClick();
        // The bar click posts work to the main looper, so it must run before the pager's third
        // page is read.
        idle();
        ViewPager pager = guest.findViewById(R.id.posts_fragment_container);
        // instantiateItem returns the fragment the pager already holds at index 2, so the register
        // button found next belongs to that placeholder.
        assertTrue(tabs.instantiateItem(pager, 2) instanceof NoLoggedFragment);
        pager.findViewById(R.id.register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), started(guest).intent.getComponent().getClassName());

        // The tab set is fixed when the activity is built, so after signing up a fresh
        // MainActivity is needed to see the five logged-in tabs.
        Stub.signUp(Stub.nick("h"));
        MainActivity main = openMain();
        tabs = tabs(main);
        assertEquals(5, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof ListFragment && tabs.getItem(1) instanceof ListFragment);
        assertTrue(tabs.getItem(2) instanceof NotificationsFragment);
        assertTrue(tabs.getItem(3) instanceof ProfileFragment);
        assertTrue(tabs.getItem(4) instanceof MoreFragment);

        pager = main.findViewById(R.id.posts_fragment_container);
        // Bar items count from one and pager pages from zero, so item5 selects page 4 (More).
        main.findViewById(R.id.item5).performClick();
        assertEquals(4, pager.getCurrentItem());
        // The first click on item1 only selects Featured. The second click, on the tab already
        // showing after scrolling to position 8, must scroll the list back so its first child is
        // adapter position 0, while the pager stays on page 0.
        main.findViewById(R.id.item1).performClick();
        RecyclerView featured = list(tabs.getFragmentFeatured());
        featured.scrollToPosition(8);
        idle();
        main.findViewById(R.id.item1).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, featured.getChildAdapterPosition(featured.getChildAt(0)));
    }

    @Test
    public void newPostMenuOffersThePublishableTypes() throws Exception {
        Stub.signUp(Stub.nick("h"));
        MainActivity main = openMain();
        // Only the labeled buttons are counted, so exactly two publishable types must be offered,
        // in this order.
        List<FloatingActionButton> types = newPostTypes(main);
        assertEquals("Photos", types.get(0).getLabelText());
        assertEquals("Which one?", types.get(1).getLabelText());
        assertEquals(2, types.size());
        types.get(1).performClick();
        ShadowActivity.IntentForResult started = started(main);
        assertEquals(NewPostActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code NewPostActivity is started with; the value is pinned as the test's
        // expected constant.
        assertEquals(659, started.requestCode);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = openMain();
        main.onBackPressed();
        // The confirmation text is formatted with the app name, and the activity must stay open
        // until the positive button is pressed.
        assertEquals(main.getString(R.string.app_exit_sure, main.getString(R.string.app_name)), Stub.alertText());
        assertFalse(main.isFinishing());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSplashShowsOnceThenTheStartPoints() throws Exception {
        Stub.signUp(Stub.nick("h"));
        Intent start = Stub.boot();
        // Each build gets its own copy of the boot intent, so the second build below sees the same
        // extras the first one did.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(start)).setup().get();
        AlertDialog splash = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(splash.isShowing());
        // Showing the splash records its id (1) under "install" prefs; the second build below
        // depends on this record.
        assertEquals(1, main.getSharedPreferences("install", 0).getInt("lastSplashId", 0));
        // Dismissing the splash with the negative button lets the checkpoint snackbar show, titled
        // with 5 points.
        Stub.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.generic_fmt_title_points, 5),
                ((TextView) main.getWindow().getDecorView().findViewById(R.id.checkpoint_snackbar_title)).getText().toString());

        // With lastSplashId already 1, the same splash must not be shown again: the latest alert
        // dialog is still the one from the first build.
        Robolectric.buildActivity(MainActivity.class, new Intent(start)).setup();
        assertEquals(splash, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void featuredPagesRefreshesAndOpensPostsAndUsers() throws Exception {
        Stub.signUp(Stub.nick("h"));
        MainActivity main = openMain();
        ListFragment featured = tabs(main).getFragmentFeatured();
        RecyclerView list = list(featured);
        // The first page holds 12 rows: the explorer row at 0, posts at 1–5, the ad at 6 and posts
        // at 7–11, which gives 10 posts plus 2 extra rows.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(EXPLORER, list.getAdapter().getItemViewType(0));
        assertEquals(AD, list.getAdapter().getItemViewType(6));
        list.scrollToPosition(6);
        idle();
        ViewGroup ad = list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.ad_wrapper);
        assertTrue(ad.getChildAt(0) instanceof NativeExpressAdView);
        // A user who follows no one gets no only-friends switch on the Timeline; the next test
        // shows it appear after following ten.
        assertEquals(View.GONE, tabs(main).getFragmentTimeline().getView().findViewById(R.id.only_friends_layout).getVisibility());

        // Scrolling far past the end makes the list load its next page. The wait ends once the
        // adapter holds 20 posts and the suggestions row sits at position 12.
        list.scrollBy(0, 100000);
        Stub.until(() -> posts(list).size() == 20 && list.getAdapter().getItemViewType(12) == SUGGESTED);
        // Distinct ids show that the second page added new posts rather than repeating the first
        // page.
        assertEquals(20, posts(list).stream().mapToInt(Post::getId).distinct().count());
        assertEquals(titles(posts(list)), rowTitles(list));
        RecyclerView timeline = list(tabs(main).getFragmentTimeline());
        assertTrue(titles(posts(timeline)).contains("Which one"));
        assertEquals(titles(posts(timeline)), rowTitles(timeline));

        // A refresh starts over from the first page, so the list drops back to 10 posts.
        featured.onRefresh();
        Stub.until(() -> posts(list).size() == 10);

        // Position 1 is the first post because the explorer row comes before it, which is why the
        // row maps to posts(list).get(0).
        list.scrollToPosition(1);
        idle();
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        ShadowActivity.IntentForResult post = started(main);
        assertEquals(FullPostActivity.class.getName(), post.intent.getComponent().getClassName());
        assertEquals(posts(list).get(0).getId(), post.intent.getIntExtra("postId", 0));
        assertEquals(C.REQUEST_DONE_ACTIONS, post.requestCode);
        // Both clicks start activities for result. started() takes one intent from the queue per
        // call, so the post screen and the user screen are read in the order they were clicked.
        row.findViewById(R.id.username).performClick();
        ShadowActivity.IntentForResult user = started(main);
        assertEquals(UserActivity.class.getName(), user.intent.getComponent().getClassName());
        assertEquals(posts(list).get(0).getUser().getNick(), user.intent.getStringExtra("nick"));
    }

    @Test
    public void theTimelineOfAUserFollowingTenCanShowOnlyFriends() throws Exception {
        ArrayList<String> friends = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            friends.add(Stub.signUp(Stub.nick("h")));
        Stub.signUp(Stub.nick("h"));
        for (String friend : friends)
            Stub.follow(friend);
        MainActivity main = openMain();
        ListFragment timeline = tabs(main).getFragmentTimeline();
        ((ViewPager) main.findViewById(R.id.posts_fragment_container)).setCurrentItem(1);
        assertEquals(View.VISIBLE, timeline.getView().findViewById(R.id.only_friends_layout).getVisibility());
        assertEquals(0, main.findViewById(R.id.app_bar).getElevation(), 0);

        ((SwitchCompat) timeline.getView().findViewById(R.id.only_friends_switch)).setChecked(true);
        View empty = timeline.getView().findViewById(R.id.empty_text);
        Stub.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, posts(list(timeline)).size());

        Stub.publish(1, "Mine", "A picture", 1);
        timeline.onRefresh();
        Stub.until(() -> posts(list(timeline)).size() == 1);
        assertEquals("Mine", posts(list(timeline)).get(0).getTitle());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aListThatFailedToLoadLoadsAgain() throws Exception {
        Stub.signUp(Stub.nick("h"));
        MainActivity main = openMain();
        ListFragment timeline = tabs(main).getFragmentTimeline();
        SharedPreferences user = main.getSharedPreferences("user", 0);
        String token = user.getString("token", "");
        user.edit().putString("token", "expired").commit();
        timeline.onRefresh();
        assertEquals("Your session has expired, please log in again", Stub.alert(null));

        user.edit().putString("token", token).commit();
        Stub.publish(1, "Latest", "A picture", 1);
        timeline.onRefresh();
        Stub.until(() -> "Latest".equals(posts(list(timeline)).get(0).getTitle()));
    }

    @Test
    public void actionsOnAScreenAboveReachTheLists() throws Exception {
        Stub.signUp(Stub.nick("h"));
        MainActivity main = openMain();
        RecyclerView featured = list(tabs(main).getFragmentFeatured());
        // The same Post instance the Featured adapter holds, so its fields can be read after the
        // result arrives and must reflect the actions.
        Post post = posts(featured).get(0);
        int likes = post.getNumLikes();
        featured.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult opened = started(main);
        // Builds the full post screen from the exact intent the row click started, so its result
        // goes back under the same request.
        FullPostActivity above = Robolectric.buildActivity(FullPostActivity.class, opened.intent).setup().get();
        above.addLikeToTunnel(post.getId(), true);
        above.addCommentsToTunnel(post.getId(), 7);
        above.addFollowToTunnel(post.getUser().getNick(), true, 5);
        // The vote goes to the first Timeline post whose template is 3. The test thereby also
        // checks that actions reach the Timeline as well as Featured.
        Post choice = posts(list(tabs(main).getFragmentTimeline())).stream()
                .filter(timelinePost -> timelinePost.getTemplate() == 3).findFirst().get();
        above.addVoteToTunnel(choice.getId(), 1, new VoteResults("#2#5"));
        above.finish();
        // Robolectric does not pass results between activities by itself, so the finished screen's
        // result code and intent are handed to MainActivity by hand.
        shadowOf(main).receiveResult(opened.intent, shadowOf(above).getResultCode(), shadowOf(above).getResultIntent());

        assertTrue(post.hasLiked());
        assertEquals(likes + 1, post.getNumLikes());
        assertEquals(7, post.getNumComments());
        assertEquals(1, choice.getUserHasVoted());
        assertEquals(5, choice.getVotesResults().get(1));
        // The adapter refresh runs on the main looper, so it must run before the row's likes text
        // is read.
        idle();
        View row = featured.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.likes)).getText().toString());
        // MainActivity sets its own result with one action per tunnel call (like, comments,
        // follow, vote, so 4), which lets the actions travel further up.
        assertEquals(C.RESULT_DONE_ACTIONS, shadowOf(main).getResultCode());
        assertEquals(4, shadowOf(main).getResultIntent().getParcelableArrayListExtra("actions").size());
    }

    @Test
    public void withoutAdsEveryPostKeepsItsRowBesideTheRateAndSuggestionsRows() throws Exception {
        // Sets the launch count to 20 and the install time five days back (5 × 86,400,000 ms);
        // with these values and no ads, the review row appears at position 6.
        Stub.prefs(null).edit().putInt("numTimes", 20)
                .putLong("installationTimestamp", System.currentTimeMillis() - 5 * 86400000L).commit();
        Stub.signUp(Stub.nick("h"));
        AppApplication.setPaidNoAds(true);
        MainActivity main = openMain();
        RecyclerView featured = list(tabs(main).getFragmentFeatured());
        RecyclerView timeline = list(tabs(main).getFragmentTimeline());
        // Without ads, the first page has 13 rows: explorer at 0, posts 1–5, review at 6, posts
        // 7–11, suggestions at 12. That is the 10 posts plus 3 extra rows.
        Stub.until(() -> featured.getAdapter().getItemCount() == 13);
        assertEquals(REVIEW, featured.getAdapter().getItemViewType(6));
        assertEquals(SUGGESTED, featured.getAdapter().getItemViewType(12));
        assertEquals(titles(posts(featured)), rowTitles(featured));
        assertEquals(titles(posts(timeline)), rowTitles(timeline));

        featured.scrollToPosition(6);
        idle();
        View card = featured.findViewHolderForAdapterPosition(6).itemView;
        // Pressing the review card's buttons must not drop or shift any post row, which the title
        // comparison below checks.
        card.findViewById(R.id.row_review_action_right).performClick();
        card.findViewById(R.id.row_review_action_center).performClick();
        assertEquals(titles(posts(featured)), rowTitles(featured));
    }

    @Test
    public void aFacebookShareFromTheListIsReported() throws Exception {
        Stub.signUp(Stub.nick("h"));
        MainActivity main = openMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        RecyclerView featured = list(tabs(main).getFragmentFeatured());
        // the first post's row (the explorer row comes first)
        featured.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.share_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_facebook).performClick();
        Intent dialog = started(main).intent;
        // Returns RESULT_OK with a protocol result intent built from the started intent, an empty
        // bundle and no error. The list must report the share, which the "+3 points" text then
        // shows.
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), null));
        Stub.until(() -> Stub.find(main, "+3 points") != null);
    }

    // ---------------------------------------------------------------- helpers

    private static ShadowActivity.IntentForResult started(MainActivity main) {
        // Removes the next queued start-for-result from the activity's shadow, so each call
        // consumes one started activity.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static void idle() {
        // Runs every task posted to the main looper, which clicks, scrolls and adapter updates
        // rely on before views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from the splash and shows the home screen with its lists loaded. */
    static MainActivity openMain() throws Exception {
        // Builds MainActivity from the intent the boot step produced and runs it through create,
        // start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Stub.boot()).setup().get();
        AlertDialog splash = ShadowAlertDialog.getLatestAlertDialog();
        // A splash left showing is dismissed without a button, so tests that don't care about it
        // see the home screen. The splash test builds the activity itself because it needs to
        // press the dialog.
        if (splash != null && splash.isShowing())
            splash.dismiss();
        // Both lists load on their own, so the test waits until each has posts and has finished
        // refreshing before it uses them.
        Stub.until(() -> loaded(tabs(main).getFragmentFeatured()) && loaded(tabs(main).getFragmentTimeline()));
        return main;
    }

    private static boolean loaded(ListFragment list) {
        // A list counts as loaded only when its view exists, its adapter holds at least one post,
        // and its swipe refresh is no longer spinning. Without the last check, a refresh still in
        // progress could replace the posts a test has just read.
        return list != null && list.getView() != null && !posts(list(list)).isEmpty()
                && !((android.support.v4.widget.SwipeRefreshLayout) list.getView().findViewById(R.id.swipable_refresh)).isRefreshing();
    }

    private static MainPagerAdapter tabs(MainActivity main) {
        return (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.posts_fragment_container)).getAdapter();
    }

    private static RecyclerView list(ListFragment fragment) {
        return fragment.getView().findViewById(R.id.posts_list);
    }

    private static ArrayList<Post> posts(RecyclerView list) {
        // Returns the adapter's own post list, so waits that call this each time see posts arrive
        // as pages load.
        return ((PostsListAdapter) list.getAdapter()).getPosts();
    }

    private static List<String> titles(List<Post> posts) {
        List<String> titles = new ArrayList<>();
        for (Post post : posts)
            titles.add(post.getTitle());
        return titles;
    }

    /** The titles the list's rows show, in order, binding each row as the list does when it scrolls. */
    private static List<String> rowTitles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < adapter.getItemCount(); row++) {
            int type = adapter.getItemViewType(row);
            // Explorer, ad, review and suggestions rows have no title view, so they are left out;
            // the result lines up one to one with the adapter's posts.
            if (type == AD || type == REVIEW || type == EXPLORER || type == SUGGESTED)
                continue;
            // Every row is bound into a fresh holder instead of reading on-screen children, so
            // rows scrolled out of view are checked too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, row);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The buttons of the new-post menu, one a post type. */
    static List<FloatingActionButton> newPostTypes(MainActivity main) {
        ViewGroup menu = main.findViewById(R.id.new_post_menu);
        List<FloatingActionButton> types = new ArrayList<>();
        // Children that are not FloatingActionButtons, or that have no label, are left out, so
        // callers count only labeled post types.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && ((FloatingActionButton) menu.getChildAt(i)).getLabelText() != null)
                types.add((FloatingActionButton) menu.getChildAt(i));
        return types;
    }
}
