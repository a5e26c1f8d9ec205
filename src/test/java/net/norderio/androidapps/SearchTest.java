/*
 * Robolectric tests of the main screen's search box and the results overlay. Before each test a
 * server is made ready, a user signs up and the app boots past the splash. Each test then builds
 * MainActivity through start and hands it ACTION_SEARCH intents with newIntent, as the system
 * would. It waits with Stub.until for the overlay's list or empty text, then reads rows by index
 * from a laid-out RecyclerView. The main field is set only by start, so every view helper below
 * needs start to have run first.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import net.norderio.androidapps.data.net.content.UpdatePostParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.SearchListAdapter;
import net.norderio.androidapps.ui.custom_views.CustomSearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The search box of the home screen and the search results over it, joined to the stand-in
 * server. Each test has a fresh user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SearchService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * The system's search service, which reads a screen's searchable configuration from its
     * manifest meta-data (Robolectric's knows none).
     */
    @Implements(SearchManager.class)
    public static class SearchService extends ShadowSearchManager {
        /**
         * Asks the package manager for the component's ActivityInfo with GET_META_DATA, so that
         * its metaData bundle is filled, and builds the SearchableInfo from it. The search box
         * needs this to find its configuration.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context app = RuntimeEnvironment.getApplication();
            try {
                return SearchableInfo.getActivityMetaData(app,
                        app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown component means the test setup itself is broken, so the test fails
                // here instead of getting a null back.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The nick of the user signed up before each test; searching for it finds that user, and the
     * results show it marked as "(you)".
     */
    private String nick;
    /**
     * Stays null until start() runs; overlay(), title() and row() all call main.get() and would
     * throw a NullPointerException before then.
     */
    private ActivityController<MainActivity> main;

    /**
     * The order matters: the server must be answering before signUp calls it, and boot runs only
     * after the session is saved, so the splash treats the user as signed in.
     */
    @Before
    public void signUpAndInit() throws Exception {
        Stub.start();
        nick = Stub.signUp(Stub.nick("sr"));
        Stub.boot();
    }

    /**
     * setup() runs the activity through create, start and resume. The wait then lasts until the
     * toolbar menu is inflated, because the search box is that menu's action view.
     */
    private MainActivity start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Stub.until(() -> ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().size() > 0);
        return main.get();
    }

    private View overlay() {
        return main.get().findViewById(R.id.search_fragment);
    }

    /** Hands the screen a search, as the system does for a query submitted in the box or a link. */
    private void deliver(Intent search) throws Exception {
        // newIntent hands the intent to the running activity rather than starting a new one, as a
        // repeated search does on the main screen.
        main.newIntent(search);
        loaded();
    }

    /** Waits for the results or the empty text (the rows have spinners of their own). */
    private void loaded() throws Exception {
        // One of the two views must become visible; if neither does, until fails the test after
        // its 15 second limit.
        Stub.until(() -> overlay().findViewById(R.id.results_content).getVisibility() == View.VISIBLE
                || overlay().findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    private void search(String query) throws Exception {
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    private String title() {
        return ((TextView) main.get().findViewById(R.id.toolbar_text)).getText().toString();
    }

    private RecyclerView results() {
        // The paused looper never lays views out, so the list would have no child views for row()
        // without this measure and layout pass.
        return (RecyclerView) Stub.laidOut(overlay().findViewById(R.id.results_content));
    }

    private View row(int i) {
        // This is the i-th attached child view, not an adapter position. It matches the layout
        // below (0 Users header, 1 user, 2 Posts header, 3 post) only while every row fits the
        // 3000 px height.
        return results().getChildAt(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theBoxSuggestsEarlierSearchesAndSubmitsItsQuery() throws Exception {
        MainActivity activity = start();
        CustomSearchView box = (CustomSearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search_action).getActionView();
        AutoCompleteTextView text = box.findViewById(R.id.search_src_text);
        assertTrue(box.isShown());
        // Opening the box hides the toolbar logo, which the next line checks.
        box.findViewById(R.id.search_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_logo).getVisibility());
        text.setText("Ranked");
        // Submitting from the keyboard makes the box start a search activity. The test takes that
        // started intent and hands it back to the screen itself.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        deliver(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals("Ranked", title());

        // Reopening the box shows the last submitted query again.
        box.findViewById(R.id.search_button).performClick();
        assertEquals("Ranked", text.getText().toString());
        text.setText("ank");
        // Suggestions are queried in the background. "ank" occurs inside "Ranked", so the earlier
        // search is the one row expected.
        Stub.until(() -> box.getSuggestionsAdapter().getCursor() != null
                && box.getSuggestionsAdapter().getCursor().getCount() == 1);
        Cursor suggestions = box.getSuggestionsAdapter().getCursor();
        suggestions.moveToFirst();
        // Column 1 of the suggestion cursor holds the suggested query text.
        assertEquals("Ranked", suggestions.getString(1));
        // Picking row 0 puts its query into the box.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Ranked", text.getText().toString());
    }

    @Test
    public void resultsShowUsersAndPostsToFollowLikeAndOpen() throws Exception {
        // Another user publishes the post first; a fresh user then signs up, so the viewer is
        // neither the author nor a follower and can follow and like.
        String other = Stub.signUp(Stub.nick("ranker"));
        int otherPost = Stub.publish(1, "Ranked", "A post", 1);
        Stub.signUp(Stub.nick("sr"));
        MainActivity activity = start();
        // "Ranke" matches both the other user's nick (prefix "ranker") and the post title
        // "Ranked", so both sections appear.
        search("Ranke");

        assertEquals("Users", text(row(0), R.id.results_title));
        assertEquals("@" + other, text(row(1), R.id.username));
        assertEquals("Posts", text(row(2), R.id.results_title));
        row(1).findViewById(R.id.follow_button).performClick();
        // The button text changes only after the server answers, so the test waits for it.
        Stub.until(() -> text(row(1), R.id.follow_button_text).equals("Following"));
        row(3).findViewById(R.id.likes_layout).performClick();
        // The like count goes from 0 to 1 after the server confirms the like.
        Stub.until(() -> text(row(3), R.id.likes).equals("1"));

        row(1).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(other, user.getStringExtra("nick"));
        // Pressing the comments area opens the full post scrolled to its comments, as shown by the
        // goToComments extra.
        row(3).findViewById(R.id.comments_layout).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(otherPost, post.getIntExtra("postId", 0));
        assertTrue(post.getBooleanExtra("goToComments", false));
    }

    @Test
    public void backReturnsToThePreviousQueryThenClosesTheResults() throws Exception {
        // Photos posts are of a type this install does not know, so they are left out.
        ArrayList<PostType> types = DbHelper.readPostTypes(RuntimeEnvironment.getApplication(), false);
        // Type id 1 is dropped from the locally saved types before the post of type 1 is
        // published.
        types.removeIf(type -> type.getId() == 1);
        DbHelper.savePostTypes(types);
        Stub.publish(1, "Ranked", "A post", 1);
        MainActivity activity = start();
        search(nick);
        assertEquals("@" + nick + " (you)", text(row(1), R.id.username));
        search("Ranked");
        // The only post matching "Ranked" is left out, so the search shows the empty text instead
        // of results.
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.empty_text).getVisibility());

        // The first back press runs the previous query again, so the title returns to the nick and
        // the user row comes back.
        activity.onBackPressed();
        loaded();
        assertEquals(nick, title());
        assertEquals(View.GONE, overlay().findViewById(R.id.empty_text).getVisibility());
        assertEquals("@" + nick + " (you)", text(row(1), R.id.username));
        activity.onBackPressed();
        // Advances the main looper's clock by a second, so work that is posted with a delay on
        // closing runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_logo).getVisibility());
    }

    @Test
    public void hashtagsInTextsSearch() throws Exception {
        int post = Stub.publish(1, "Ranked", "A post", 1);
        // Rewrites the post's text so that it holds the hashtag "#cakes".
        Stub.call(UpdatePostParser.UpdatePostListener.class, l -> new UpdatePostParser(l, post, "Ranked", "Baking #cakes"));
        MainActivity activity = start();
        search("Ranked");
        TextView content = row(1).findViewById(R.id.content);
        Layout layout = content.getLayout();
        // x is the left padding plus the '#' character's horizontal offset in the text layout,
        // plus 2 px to land inside that glyph. y is 2 px into the first line below the top
        // padding.
        float x = content.getTotalPaddingLeft() + layout.getPrimaryHorizontal(content.getText().toString().indexOf('#')) + 2;
        float y = content.getTotalPaddingTop() + 2;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at that point makes the hashtag start a search, whose intent is
        // handed back to the screen below.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        deliver(shadowOf(activity).getNextStartedActivity());
        assertEquals("#cakes", title());
    }

    @Test
    public void moreResultsLoadByTheHeldIdsAlsoAfterAFailedPage() throws Exception {
        // Eleven posts is one more than the first page of 10 asserted below, so a second page must
        // be loaded.
        for (int i = 0; i < 11; i++)
            Stub.publish(1, "Ranked", "A post", 1);
        start();
        search("Ranked");
        RecyclerView list = results();
        // This is the adapter's own list, so the wait below sees it grow as the next page arrives.
        ArrayList<Post> held = ((SearchListAdapter) list.getAdapter()).getPosts();
        assertEquals(10, held.size());

        Stub.failAPageThenScrollAgain(list);
        Stub.until(() -> held.size() > 10);
        HashSet<Integer> ids = new HashSet<>();
        for (Post post : held)
            ids.add(post.getId());
        // A set of ids as large as the list proves that no post was added twice when the failed
        // page was asked for again.
        assertEquals(held.size(), ids.size());
    }
}
