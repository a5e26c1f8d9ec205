package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import java.time.Duration;
import net.norderio.androidapps.ui.view_holders.CommentViewHolder;
import org.robolectric.shadows.ShadowDialog;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.content.LikePostParser;
import net.norderio.androidapps.data.net.content.UploadCommentParser;
import net.norderio.androidapps.data.net.content.UploadPostParser;
import net.norderio.androidapps.data.net.user.ProfilePostsParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.view_holders.StepViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The full post screen (FullPostActivity, FullPostFragment and their presenters) against the
 * stand-in API server, each job started the way a list row starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FullPostTest {

    @Before
    public void server() throws Exception {
        Stub.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void opensAMultiPicturePostWithItsLikers() throws Exception {
        String author = Stub.signUp(nick("au"));
        initApp();
        int id = publish(1, "Two pictures", 2);
        like(id);
        Stub.signUp(nick("rd"));
        FullPostActivity screen = open(id, false);

        assertEquals("Posted by @" + author, text(screen, R.id.toolbar_text));
        assertEquals("Two pictures", text(screen, R.id.title));
        assertEquals("@" + author, text(screen, R.id.username));
        assertEquals("1", text(screen, R.id.likes));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.slider).getVisibility());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.likers)).getChildCount());
    }

    @Test
    public void opensAStepPostWithItsSteps() throws Exception {
        Stub.signUp(nick("rd"));
        initApp();
        FullPostActivity screen = open(postsOf("stepper").get(0).getId(), false);

        assertEquals("Paper boat", text(screen, R.id.title));
        ArrayList<StepViewHolder> steps = holders(screen, StepViewHolder.class);
        assertEquals(3, steps.size());
        assertEquals("Fold", ((TextView) steps.get(0).itemView.findViewById(R.id.step_title)).getText().toString());
        assertEquals("2 Fold the corners down to the middle.",
                ((TextView) steps.get(1).itemView.findViewById(R.id.step_description)).getText().toString());
    }

    @Test
    public void aMissingPostShowsItsErrorAndCloses() throws Exception {
        initApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullPostActivity.class).putExtra("postId", 999999);
        FullPostActivity screen = Robolectric.buildActivity(FullPostActivity.class, intent).setup().get();
        Stub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.error_post_deleted), shadowOf(error).getMessage().toString());
        yes(error);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h470dp")
    public void goToCommentsScrollsToTheComments() throws Exception {
        Stub.signUp(nick("au"));
        initApp();
        int id = publish(1, "Scroll", 1);
        comment(id, "Down here", -1);
        FullPostActivity plain = open(id, false);
        assertTrue(holders(plain, CommentViewHolder.class).isEmpty());

        FullPostActivity screen = open(id, true);
        assertEquals(1, holders(screen, CommentViewHolder.class).size());
        assertTrue(screen.findViewById(R.id.answer_edittext).hasFocus());
    }

    @Test
    @Config(qualifiers = "w360dp-h470dp")
    public void commentsArePaged() throws Exception {
        Stub.signUp(nick("au"));
        initApp();
        int id = publish(1, "Many comments", 1);
        for (int i = 1; i <= 11; i++)
            comment(id, "Comment " + i, -1);
        FullPostActivity screen = open(id, false);
        assertEquals(10, rows(screen, 20));

        RecyclerView list = screen.findViewById(R.id.comments_content);
        list.scrollBy(0, 100000);
        Stub.until(() -> rows(screen, 20) == 11);
    }

    @Test
    public void writingACommentUpdatesTheListTheCountAndTheTunnel() throws Exception {
        Stub.signUp(nick("au"));
        initApp();
        int id = publish(1, "Say something", 1);
        Stub.signUp(nick("wr"));
        FullPostActivity screen = open(id, false);

        send(screen, "Nice one");
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 1);
        assertEquals("Nice one", commentText(holders(screen, CommentViewHolder.class).get(0)));
        assertEquals("1", text(screen, R.id.comments));
        Bundle action = tunnel(screen).get(0);
        assertEquals("comments", action.getString("action"));
        assertEquals(1, action.getInt("count"));
    }

    @Test
    public void replyingAndCancellingAReply() throws Exception {
        Stub.signUp(nick("au"));
        initApp();
        int id = publish(1, "Replies", 1);
        comment(id, "First", -1);
        FullPostActivity screen = open(id, false);

        holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.answer_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_to_layout).getVisibility());
        send(screen, "An answer");
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 2);

        holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.answer_button).performClick();
        screen.findViewById(R.id.answer_to_cancel_button).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, screen.findViewById(R.id.answer_to_layout).getVisibility());
        send(screen, "On its own");
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 3);

        ArrayList<String> texts = new ArrayList<>();
        for (CommentViewHolder holder : holders(screen, CommentViewHolder.class))
            texts.add(commentText(holder));
        assertEquals(java.util.Arrays.asList("On its own", "First", "An answer"), texts);
    }

    @Test
    public void likingDeletingAndReportingComments() throws Exception {
        Stub.signUp(nick("au"));
        initApp();
        int id = publish(1, "Comment actions", 1);
        comment(id, "Not mine", -1);
        Stub.signUp(nick("rd"));
        comment(id, "Mine", -1);
        FullPostActivity screen = open(id, false);

        View mine = holders(screen, CommentViewHolder.class).get(0).itemView;
        mine.findViewById(R.id.like_button).performClick();
        Stub.until(() -> "1 likes".equals(((TextView) holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.likes)).getText().toString()));

        longPress(holders(screen, CommentViewHolder.class).get(0).itemView);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.comment_delete_confirm), shadowOf(confirm).getMessage().toString());
        yes(confirm);
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 1);

        longPress(holders(screen, CommentViewHolder.class).get(0).itemView);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.comment_report_confirm1), shadowOf(confirm).getMessage().toString());
        yes(confirm);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog causes = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.comment_report_confirm2, screen.getString(R.string.app_name)),
                ((TextView) causes.findViewById(R.id.text)).getText().toString());
        causes.findViewById(R.id.buttonAccept).performClick();
        Stub.until(() -> snackbar(screen, screen.getString(R.string.comment_report_complete)));
    }

    @Test
    public void mentioningSuggestsUsers() throws Exception {
        String author = Stub.signUp(nick("mention"));
        initApp();
        int id = publish(1, "Mentions", 1);
        Stub.signUp(nick("rd"));
        FullPostActivity screen = open(id, false);

        ((EditText) screen.findViewById(R.id.answer_edittext)).setText("hi @" + author);
        RecyclerView suggestions = screen.findViewById(R.id.comment_suggestions);
        Stub.until(() -> suggestions.isShown() && suggestions.getChildCount() == 1);
        suggestions.getChildAt(0).performClick();
        assertEquals("hi @" + author + " ", text(screen, R.id.answer_edittext));
    }

    // ---------------------------------------------------------------- helpers

    static String nick(String prefix) {
        return prefix + System.nanoTime() % 1000000000;
    }

    /** Starts the app as the launcher does, so the app is initialised with the server's catalogs. */
    static void initApp() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Stub.until(() -> shadowOf(splash.get()).getNextStartedActivity() != null);
    }

    /** Opens the post as a list row does, and waits until it shows. */
    static FullPostActivity open(int id, boolean goToComments) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullPostActivity.class).putExtra("postId", id);
        if (goToComments)
            intent.putExtra("goToComments", true);
        FullPostActivity screen = Robolectric.buildActivity(FullPostActivity.class, intent).setup().get();
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return screen;
    }

    static String text(FullPostActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static <T> ArrayList<T> holders(FullPostActivity screen, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.comments_content);
        ArrayList<T> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (type.isInstance(holder))
                found.add(type.cast(holder));
        }
        return found;
    }

    /** Publishes a post of the signed-in user through the app's own parsers; returns its id. */
    static int publish(int type, String title, int pictures) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < pictures; i++)
            uris.add(picture());
        boolean[] done = new boolean[1];
        new UploadPostParser(new UploadPostParser.UploadPostListener() {
            @Override
            public void onUploadPostSuccess(ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void onUploadPostError(SimpleArrayMap<String, String> errors) {
                throw new AssertionError(errors.toString());
            }
        }, type, title, "Some words", 1, false, uris).execute();
        Stub.until(() -> done[0]);
        return postsOf(UserDataSource.readNick()).get(0).getId();
    }

    static ArrayList<Post> postsOf(String nick) throws Exception {
        ArrayList<Post> found = new ArrayList<>();
        boolean[] done = new boolean[1];
        new ProfilePostsParser(new ProfilePostsParser.ProfilePostsListener() {
            @Override
            public void onLoadComplete(ArrayList<Post> posts, LTMUser profile) {
                found.addAll(posts);
                done[0] = true;
            }

            @Override
            public void onLoadError(String message) {
                throw new AssertionError(message);
            }
        }, nick, 1).execute();
        Stub.until(() -> done[0]);
        return found;
    }

    static void like(int id) throws Exception {
        boolean[] done = new boolean[1];
        new LikePostParser(new LikePostParser.LikePostListener() {
            @Override
            public void onLikePostSuccess(int postId, boolean liked, ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void onLikePostError(int postId, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, id).execute();
        Stub.until(() -> done[0]);
    }

    /** Writes a comment (or an answer) through the app's own parser, as the signed-in user. */
    static void comment(int postId, String text, int answering) throws Exception {
        boolean[] done = new boolean[1];
        new UploadCommentParser(new UploadCommentParser.PostAnswerListener() {
            @Override
            public void onUploadCommentSuccess(ArrayList<Medal> medals, Points points) {
                done[0] = true;
            }

            @Override
            public void onUploadCommentError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, text, postId, new ArrayList<>(), answering).execute();
        Stub.until(() -> done[0]);
    }

    static void send(FullPostActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.answer_edittext)).setText(text);
        screen.findViewById(R.id.send_button).performClick();
    }

    static String commentText(CommentViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.content)).getText().toString();
    }

    /** How many rows of the list have this view type (20 is a comment). */
    static int rows(FullPostActivity screen, int viewType) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.comments_content)).getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == viewType)
                n++;
        return n;
    }

    /** The actions the screen hands back to the one below it. */
    static ArrayList<Bundle> tunnel(FullPostActivity screen) {
        assertEquals(C.RESULT_DONE_ACTIONS, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getParcelableArrayListExtra("actions");
    }

    /** Presses the dialog's positive button; its listener runs from the main looper. */
    static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Whether a snackbar with this text is showing on the screen. */
    static boolean snackbar(FullPostActivity screen, String text) {
        return hasText(screen.getWindow().getDecorView(), text);
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown())
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** A 400 px square JPEG file. */
    static Uri picture() throws Exception {
        File file = File.createTempFile("pic", ".jpg");
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }
}
