/*
 * Robolectric tests of points, the ranking, rewards, draws and medals. Every test starts with a
 * new user whose 75 points are 50 for joining, 20 for the profile and 5 for the day's visit, and
 * the init call that comes after boot loads features and medals. Screens are waited on until their
 * loading view is GONE, and loadedTwice also resumes a screen a second time to show that reloading
 * adds nothing twice. CountingDrawActivity counts onShownAllMedals, so the medal tests can check
 * that the points are shown exactly once after the last medal.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.draw.ParticipateDrawParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.LogPointsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.PointsActivity;
import net.norderio.androidapps.ui.activities.RankingActivity;
import net.norderio.androidapps.ui.activities.RedeemRewardActivity;
import net.norderio.androidapps.ui.activities.RewardsActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.RankingFragment;
import net.norderio.androidapps.ui.presenters.LoginPresenter;
import net.norderio.androidapps.utils.DeepLinkingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Points and their log, the ranking, rewards, draws and medals, joined to the stand-in server.
 * Each test has a fresh user with the points of joining, creating a profile and the day's visit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointsTest {

    private String nick;

    @Before
    public void signUpAndInit() throws Exception {
        Stub.start();
        nick = Stub.signUp(Stub.nick("p"));
        // The screens need the init call of the splash: features, medals and the day's launch.
        Stub.boot();
    }

    /** Counts how often the medals end, on the draw screen that shows their points. */
    public static class CountingDrawActivity extends DrawActivity {
        /**
         * Package-private, so the tests read it directly; it is incremented before super runs.
         */
        int shownAll;

        @Override
        public void onShownAllMedals(Points pointsToSend) {
            shownAll++;
            // super still runs, so the points snackbar is shown as usual.
            super.onShownAllMedals(pointsToSend);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View row(RecyclerView list, int position) {
        // Laying the list out first makes sure the requested row exists as a child.
        return ((RecyclerView) Stub.laidOut(list)).getChildAt(position);
    }

    /** Starts the screen and resumes it once more, each time until its load ends. */
    private static <T extends Activity> T loadedTwice(Class<T> type, int loading) throws Exception {
        // setup() creates, starts, resumes and shows the screen; the pause and resume after it
        // trigger a second load, which must not add rows twice.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        View screen = content(controller.get());
        Stub.until(() -> screen.findViewById(loading).getVisibility() == View.GONE);
        controller.pause().resume();
        Stub.until(() -> screen.findViewById(loading).getVisibility() == View.GONE);
        return controller.get();
    }

    @Test
    public void pointsShowTheRulesOnceAndTheTotalAndOpenTheLog() throws Exception {
        PointsActivity activity = loadedTwice(PointsActivity.class, R.id.loading_layout);
        View screen = content(activity);

        // 75 is 50 for joining plus 20 for the profile plus 5 for the visit.
        assertEquals("75", text(screen, R.id.user_points));
        ViewGroup rules = screen.findViewById(R.id.rules_table);
        // Ten rules even after the second load; a rule with no daily limit shows "-" as its daily
        // maximum.
        assertEquals(10, rules.getChildCount());
        assertEquals("Joining", text(rules.getChildAt(0), R.id.rule_name));
        assertEquals("-", text(rules.getChildAt(0), R.id.rule_max_day));
        assertEquals("5", text(rules.getChildAt(1), R.id.rule_points));
        assertEquals("1", text(rules.getChildAt(1), R.id.rule_max_day));

        screen.findViewById(R.id.log_points).performClick();
        assertEquals(LogPointsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLogShowsTheTotalAndEachEntryOnceWithItsRunningTotal() throws Exception {
        View screen = content(loadedTwice(LogPointsActivity.class, R.id.loading));

        assertEquals("75", text(screen, R.id.user_points));
        ViewGroup log = screen.findViewById(R.id.log_table);
        assertEquals(3, log.getChildCount());
        assertEquals("+5: Daily visit", text(log.getChildAt(0), R.id.name));
        assertEquals("75", text(log.getChildAt(0), R.id.total));
        // The date is today's, formatted as dd/MM in the default zone.
        assertEquals(new java.text.SimpleDateFormat("dd/MM").format(new java.util.Date()),
                text(log.getChildAt(0), R.id.date));
        // Oldest entry last, each with its running total: 50 after joining, 70 after the profile
        // and 75 after the visit.
        assertEquals("+50: Joining", text(log.getChildAt(2), R.id.name));
        assertEquals("50", text(log.getChildAt(2), R.id.total));
    }

    @Test
    public void aLogTheServerRefusesShowsTheErrorAndCloses() throws Exception {
        // Logging out makes the server refuse the log; the screen stays open until the alert's
        // button is pressed.
        LoginPresenter.logOut();
        LogPointsActivity activity = Robolectric.buildActivity(LogPointsActivity.class).setup().get();

        assertEquals("Please log in first", Stub.alert(null));
        assertFalse(activity.isFinishing());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        Stub.until(activity::isFinishing);
    }

    @Test
    public void rankingShowsUsersAndPostsAndOpensTheTappedUserOrYourProfile() throws Exception {
        Stub.publish(1, "Ranked", "A post", 1);
        // The pager lays its tabs out before the load that resume starts can answer, as on a device.
        ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).create().start();
        ViewPager pager = (ViewPager) Stub.laidOut(controller.get().findViewById(R.id.pager));
        RankingActivity activity = controller.resume().visible().get();
        // instantiateItem returns the fragments the pager already created for its two tabs: users
        // first, then posts.
        View users = ((RankingFragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        View posts = ((RankingFragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        Stub.until(() -> users.findViewById(R.id.loading_layout).getVisibility() == View.GONE
                && posts.findViewById(R.id.loading_layout).getVisibility() == View.GONE);

        View first = row((RecyclerView) users.findViewById(R.id.ranking_list), 0);
        assertEquals("1", text(first, R.id.item_ranking_position));
        // substring(1) drops the leading "@" from the shown name.
        String firstNick = text(first, R.id.item_ranking_name).substring(1);
        // With a different stored nick, the first row opens that user's page; once the stored nick
        // is that user's own, the same row opens MainActivity on tab 3.
        UserDataSource.saveNick("someone-else");
        first.performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(firstNick, user.getStringExtra("nick"));

        UserDataSource.saveNick(firstNick);
        first.performClick();
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(3, own.getIntExtra("tab", 0));

        View post = row((RecyclerView) posts.findViewById(R.id.ranking_list), 0);
        // The published post ranks in the posts tab, counted in likes.
        assertEquals("likes", text(post, R.id.item_ranking_unit));
        post.performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getIntExtra("postId", 0) > 0);
    }

    @Test
    public void redeemingShowsTheCouponOpensTheWebAndRefreshesTheRewards() throws Exception {
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        View screen = content(rewards);
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertEquals("You have 75 points", text(screen, R.id.user_points_text));
        View sticker = row((RecyclerView) screen.findViewById(R.id.rewards_list), 0);
        assertEquals("Sticker pack", text(sticker, R.id.reward_name));

        sticker.performClick();
        Intent detail = shadowOf(rewards).getNextStartedActivity();
        assertEquals(nick + "@example.com", detail.getStringExtra("userMail"));
        RedeemRewardActivity redeem = Robolectric.buildActivity(RedeemRewardActivity.class, detail).setup().get();
        content(redeem).findViewById(R.id.redeem_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // This reward's confirmation does not mention the mail address, while the second reward's
        // does.
        assertEquals("Do you want to redeem this reward?", Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);
        // The coupon shown after confirming holds the same code that was copied to the clipboard.
        String coupon = Stub.alert(confirm);
        String code = ((ClipboardManager) redeem.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("Here is your code\n" + code, coupon.trim());

        Stub.press(DialogInterface.BUTTON_POSITIVE);
        Stub.until(redeem::isFinishing);
        // 274 is the result code that makes the rewards screen reload.
        assertEquals(274, shadowOf(redeem).getResultCode());
        Intent web = shadowOf(redeem).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://localhost/legacy/terms", web.getDataString());

        // The result is handed over by hand; the reload then shows 45 points, which means the
        // sticker pack cost 30 of the 75.
        shadowOf(rewards).receiveResult(detail, 274, shadowOf(redeem).getResultIntent());
        Stub.until(() -> text(screen, R.id.user_points_text).equals("You have 45 points"));
    }

    @Test
    public void redeemingWithTooFewPointsShowsTheServersRefusal() throws Exception {
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        View screen = content(rewards);
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        // Row 1 costs 200 points, which is more than the 75 this user has.
        row((RecyclerView) screen.findViewById(R.id.rewards_list), 1).performClick();
        RedeemRewardActivity redeem = Robolectric.buildActivity(RedeemRewardActivity.class,
                shadowOf(rewards).getNextStartedActivity()).setup().get();

        content(redeem).findViewById(R.id.redeem_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to redeem this reward? It will be sent to " + nick + "@example.com",
                Stub.alertText());
        Stub.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("You need 200 points for this reward and you have 75", Stub.alert(confirm));
        // After the refusal the redeem screen stays open.
        assertFalse(redeem.isFinishing());
    }

    @Test
    public void takingPartInTheDrawCountsTheEntriesTakesThePointsAndShowsTheMedal() throws Exception {
        // A draw link opens DrawActivity through the app's deep-link routing.
        Intent link = DeepLinkingUtils.getIntent(RuntimeEnvironment.getApplication(), "https://localhost/draw");
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class, link).setup().get();
        View screen = content(activity);
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertEquals("Weekly draw", text(screen, R.id.name));
        assertEquals("You have no entries yet", text(screen, R.id.current_participations));
        assertEquals("Summer draw", text(screen.findViewById(R.id.next_layout), R.id.name));
        assertEquals("Spring draw", text(screen.findViewById(R.id.prev_layout), R.id.name));

        screen.findViewById(R.id.participate_button).performClick();
        Stub.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog participate = ShadowDialog.getLatestDialog();
        assertEquals("You have 75 points", text(participate.getWindow().getDecorView(), R.id.available_points));
        ((EditText) participate.findViewById(R.id.points)).setText("3");
        participate.findViewById(R.id.participate_button).performClick();
        Stub.until(() -> ShadowDialog.getLatestDialog() != participate);

        Dialog medal = ShadowDialog.getLatestDialog();
        // Taking part earns a medal, and its dialog replaces the participation dialog.
        assertEquals("Lucky", text(medal.getWindow().getDecorView(), R.id.medal_title));
        assertFalse(participate.isShowing());
        Stub.until(() -> text(screen, R.id.current_participations).equals("You have 3 entries"));
        medal.dismiss();
        screen.findViewById(R.id.participate_button).performClick();
        Stub.until(() -> ShadowDialog.getLatestDialog() != medal);
        assertEquals("You have 72 points",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.available_points));
    }

    @Test
    public void theDrawCountdownGoesOnAfterTheBackgroundAndARecreatedDialogCloses() throws Exception {
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class).setup();
        View screen = content(controller.get());
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        screen.findViewById(R.id.participate_button).performClick();
        Stub.until(() -> ShadowDialog.getLatestDialog() != null);
        TextView countdown = ShadowDialog.getLatestDialog().findViewById(R.id.countdown);

        // The full background cycle must leave the countdown running: three seconds of looper time
        // have to change its text.
        controller.pause().stop().restart().start().resume();
        String before = countdown.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(before, countdown.getText().toString());

        DrawActivity recreated = controller.recreate().get();
        // After recreation, the restored "participate" dialog fragment removes itself.
        Stub.until(() -> recreated.getSupportFragmentManager().findFragmentByTag("participate") == null);
    }

    @Test
    public void theDrawOffersToTakePartAgainOnceTheUserHasPointsAgain() throws Exception {
        // Spending all 75 points on draw 2 leaves nothing, so the button says the user has no
        // points.
        Stub.call(ParticipateDrawParser.ParticipateDrawListener.class, l -> new ParticipateDrawParser(l, 2, 75));
        ActivityController<DrawActivity> draw = Robolectric.buildActivity(DrawActivity.class).setup();
        TextView button = content(draw.get()).findViewById(R.id.participate_button);
        Stub.until(() -> button.getText().toString().equals("You have no points to take part"));

        // Publishing earns points again, and the reload on resume switches the button back to
        // "Take part".
        Stub.publish(1, "Ranked", "A post", 1);
        draw.pause().resume();
        Stub.until(() -> button.getText().toString().equals("Take part"));
    }

    private static ArrayList<Medal> twoMedals() {
        ArrayList<Medal> medals = new ArrayList<>();
        // Medals 1 and 2 are read from the local database that the init call filled.
        medals.add(DbHelper.readMedal(RuntimeEnvironment.getApplication(), 1));
        medals.add(DbHelper.readMedal(RuntimeEnvironment.getApplication(), 2));
        return medals;
    }

    private static Points fivePoints() {
        Points points = new Points();
        points.setPoints(5);
        points.setDescription("Daily visit");
        return points;
    }

    @Test
    public void medalsShowOneAfterAnotherThenTheirPointsOnce() throws Exception {
        CountingDrawActivity activity = Robolectric.buildActivity(CountingDrawActivity.class).setup().get();
        // Medals are shown one dialog at a time; shownAll stays 0 until the last one is dismissed,
        // and only then are the five points shown, exactly once.
        activity.getMedalsManager().showMedals(twoMedals(), fivePoints());

        for (String name : new String[]{"Welcome", "First post"}) {
            Stub.until(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing());
            Dialog medal = ShadowDialog.getLatestDialog();
            assertEquals(name, text(medal.getWindow().getDecorView(), R.id.medal_title));
            assertEquals(0, activity.shownAll);
            medal.dismiss();
        }
        Stub.until(() -> activity.shownAll > 0);
        assertEquals(1, activity.shownAll);
        assertEquals("+5 points", text(content(activity), R.id.checkpoint_snackbar_title));
        assertEquals("Daily visit", text(content(activity), R.id.checkpoint_snackbar_text));
    }

    @Test
    public void featuresOffCloseTheirScreensAndShowNoMedalsNorPoints() throws Exception {
        // An empty feature map switches every feature off, so the points and rewards screens
        // finish at once.
        AppApplication.init(new SimpleArrayMap<String, Boolean>(), null, null, 0, null, null);
        assertTrue(Robolectric.buildActivity(PointsActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(RewardsActivity.class).setup().get().isFinishing());

        CountingDrawActivity activity = Robolectric.buildActivity(CountingDrawActivity.class).setup().get();
        activity.getMedalsManager().showMedals(twoMedals(), fivePoints());
        Stub.until(() -> true);
        // With features off, showMedals still ends with exactly one onShownAllMedals, but no
        // message dialog and no points snackbar appear.
        assertEquals(1, activity.shownAll);
        assertNull(activity.getFragmentManager().findFragmentByTag("apimessage_dialog"));
        assertNull(content(activity).findViewById(R.id.checkpoint_snackbar_title));
    }
}
