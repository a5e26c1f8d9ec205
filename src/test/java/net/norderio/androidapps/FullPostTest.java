/*
 * Tests FullPostActivity with Robolectric on a tall 360dp-wide screen, so that most rows of the
 * post list are laid out at once. Each test seeds users, posts and comments through Stub and then
 * opens the screen with open(), which waits until loading_layout is gone. Reads go through the
 * comments_content RecyclerView. holders idles the main looper and collects the attached view
 * holders of one class, while rows counts adapter items by view type and so also counts rows that
 * are not laid out. What the screen hands to the screen below is read with tunnel, which expects
 * the RESULT_DONE_ACTIONS code and an "actions" list of Bundles.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.yalantis.ucrop.UCrop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.content.LikePostParser;
import net.norderio.androidapps.data.net.content.UploadCommentParser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.EditPostActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.ui.view_holders.CommentViewHolder;
import net.norderio.androidapps.ui.view_holders.RelatedPostsViewHolder;
import net.norderio.androidapps.ui.view_holders.StepViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The full post screen (FullPostActivity, FullPostFragment and their presenters) against the
 * stand-in API server, each job started the way a list row starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FullPostTest {

    @Before
    public void server() throws Exception {
        // Only the server is started here; each test signs up the users it needs.
        Stub.start();
    }

    @Test
    public void opensAMultiPicturePostWithItsLikers() throws Exception {
        // signUp returns the nick, which the screen shows prefixed with "@".
        String author = Stub.signUp(Stub.nick("au"));
        Stub.boot();
        int id = Stub.publish(1, "Two pictures", "Some words", 2);
        // The author likes the post through the app's own parser. A second user then signs up, so
        // the screen is opened by someone who is not the author.
        Stub.call(LikePostParser.LikePostListener.class, l -> new LikePostParser(l, id));
        Stub.signUp(Stub.nick("rd"));
        FullPostActivity screen = open(id, false);

        assertEquals("Posted by @" + author, text(screen, R.id.toolbar_text));
        assertEquals("Two pictures", text(screen, R.id.title));
        assertEquals("@" + author, text(screen, R.id.username));
        assertEquals("1", text(screen, R.id.likes));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.slider).getVisibility());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.likers)).getChildCount());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.report_post_action).isVisible());
        // A post by another user offers only a report: edit and delete are both hidden.
        assertFalse(menu.findItem(R.id.edit_post_action).isVisible() || menu.findItem(R.id.delete_post_action).isVisible());
    }

    @Test
    public void opensAStepPostWithItsSteps() throws Exception {
        Stub.signUp(Stub.nick("rd"));
        Stub.boot();
        // Relies on the first post of "stepper" being "Paper boat" with three steps.
        FullPostActivity screen = open(Stub.postsOf("stepper").get(0).getId(), false);

        assertEquals("Paper boat", text(screen, R.id.title));
        ArrayList<StepViewHolder> steps = holders(screen, StepViewHolder.class);
        assertEquals(3, steps.size());
        assertEquals("Fold", ((TextView) steps.get(0).itemView.findViewById(R.id.step_title)).getText().toString());
        // The step description is shown with its step number in front, hence the leading "2 ".
        assertEquals("2 Fold the corners down to the middle.",
                ((TextView) steps.get(1).itemView.findViewById(R.id.step_description)).getText().toString());
    }

    @Test
    public void aMissingPostShowsItsErrorAndCloses() throws Exception {
        Stub.boot();
        // An id no post is expected to have; the error dialog's positive button closes the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullPostActivity.class).putExtra("postId", 999999);
        FullPostActivity screen = Robolectric.buildActivity(FullPostActivity.class, intent).setup().get();

        assertEquals(screen.getString(R.string.error_post_deleted), Stub.alert(null));
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h470dp")
    public void goToCommentsScrollsToTheComments() throws Exception {
        int id = newPost(1, "Scroll", 1);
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
        int id = newPost(1, "Many comments", 1);
        // Eleven comments against a first page of 10. rows counts adapter items of type 20 rather
        // than views, so the short screen does not hide any, and only the scroll fetches the 11th.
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
        int id = newPost(1, "Say something", 1);
        Stub.signUp(Stub.nick("wr"));
        FullPostActivity screen = open(id, false);

        // The writer is a newly signed-up user, not the author. The tunnel gets a "comments"
        // action with the new count of 1.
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
        int id = newPost(1, "Replies", 1);
        comment(id, "First", -1);
        FullPostActivity screen = open(id, false);

        // The answer button sets a reply target and shows answer_to_layout; the next comment sent
        // goes out as an answer to that comment.
        holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.answer_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_to_layout).getVisibility());
        send(screen, "An answer");
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 2);

        holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.answer_button).performClick();
        // Cancelling the reply asks for confirmation; after the positive button the target is
        // cleared, so the next comment is a top-level one.
        screen.findViewById(R.id.answer_to_cancel_button).performClick();
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, screen.findViewById(R.id.answer_to_layout).getVisibility());
        send(screen, "On its own");
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 3);

        ArrayList<String> texts = new ArrayList<>();
        for (CommentViewHolder holder : holders(screen, CommentViewHolder.class))
            texts.add(commentText(holder));
        // The newest top-level comment comes first, and an answer follows the comment it answers.
        assertEquals(Arrays.asList("On its own", "First", "An answer"), texts);
    }

    @Test
    public void likingDeletingAndReportingComments() throws Exception {
        int id = newPost(1, "Comment actions", 1);
        comment(id, "Not mine", -1);
        Stub.signUp(Stub.nick("rd"));
        comment(id, "Mine", -1);
        FullPostActivity screen = open(id, false);

        // Comments are listed newest first, so index 0 is "Mine", written by the signed-in reader,
        // and liking it gives the exact text "1 likes".
        holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.like_button).performClick();
        Stub.until(() -> "1 likes".equals(((TextView) holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.likes)).getText().toString()));

        // A long press on one's own comment asks to delete it. Once it is gone, index 0 is "Not
        // mine", and a long press there asks to report it instead, in two steps.
        longPress(holders(screen, CommentViewHolder.class).get(0).itemView);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.comment_delete_confirm), shadowOf(confirm).getMessage().toString());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 1);

        longPress(holders(screen, CommentViewHolder.class).get(0).itemView);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.comment_report_confirm1), shadowOf(confirm).getMessage().toString());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        report(screen, R.string.comment_report_confirm2, R.string.comment_report_complete);
    }

    @Test
    public void mentioningSuggestsUsers() throws Exception {
        String author = Stub.signUp(Stub.nick("mention"));
        Stub.boot();
        int id = Stub.publish(1, "Mentions", "Some words", 1);
        Stub.signUp(Stub.nick("rd"));
        FullPostActivity screen = open(id, false);

        ((EditText) screen.findViewById(R.id.answer_edittext)).setText("hi @" + author);
        RecyclerView suggestions = screen.findViewById(R.id.comment_suggestions);
        Stub.until(() -> suggestions.isShown() && suggestions.getChildCount() == 1);
        suggestions.getChildAt(0).performClick();
        assertEquals("hi @" + author + " ", text(screen, R.id.answer_edittext));
    }

    @Test
    public void aCommentCarriesAPicture() throws Exception {
        int id = newPost(1, "Show me", 1);
        FullPostActivity screen = open(id, false);
        // Storage permissions are granted before the photo button is pressed. The flow then runs:
        // chooser dialog, gallery result, then crop result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        screen.findViewById(R.id.photo_comments).performClick();
        Stub.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.menu_gallery)).performClick();
        // The gallery result carries a picture Uri and makes the screen start a crop activity for
        // a result. The crop result gives the output Uri and a 400 by 400 size, after which the
        // comment is sent with the picture.
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Stub.picture()));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, Stub.picture())
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 400).putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 400));
        send(screen, "With a picture");

        Stub.until(() -> holders(screen, CommentViewHolder.class).size() == 1);
        assertEquals(View.VISIBLE, holders(screen, CommentViewHolder.class).get(0).itemView.findViewById(R.id.comment_photo).getVisibility());
    }

    @Test
    public void likingAndUnlikingThePost() throws Exception {
        int id = newPost(1, "Like me", 1);
        FullPostActivity screen = open(id, false);

        screen.findViewById(R.id.likes_layout).performClick();
        Stub.until(() -> "1".equals(text(screen, R.id.likes)));
        // The second click undoes the like, and the tunnel records both actions in order: liked
        // true, then liked false.
        screen.findViewById(R.id.likes_layout).performClick();
        Stub.until(() -> "0".equals(text(screen, R.id.likes)));
        assertTrue(tunnel(screen).get(0).getBoolean("liked"));
        assertFalse(tunnel(screen).get(1).getBoolean("liked"));
    }

    @Test
    public void votingAndChangingTheVote() throws Exception {
        // newPost(2, ..., 2) yields a post with choiceA and choiceB. The first vote shows "100%
        // (1)" on A; changing the vote asks for confirmation, then moves the single vote to B.
        int id = newPost(2, "Which one?", 2);
        Stub.signUp(Stub.nick("vt"));
        FullPostActivity screen = open(id, false);

        screen.findViewById(R.id.choiceA).findViewById(R.id.header).performClick();
        Stub.until(() -> "100% (1)".equals(result(screen, R.id.choiceA)));
        screen.findViewById(R.id.choiceB).findViewById(R.id.header).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.choice_change_vote), shadowOf(confirm).getMessage().toString());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        Stub.until(() -> "100% (1)".equals(result(screen, R.id.choiceB)));
        assertEquals("0% (0)", result(screen, R.id.choiceA));
    }

    @Test
    public void loggedOutPostActionsOpenTheLoginChooser() throws Exception {
        Stub.boot();
        FullPostActivity screen = open(Stub.postsOf("stepper").get(0).getId(), false);

        screen.findViewById(R.id.likes_layout).performClick();
        // A dialog fragment's commit is carried out later on the main looper, so the looper is
        // idled before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("login_dialog"));
    }

    @Test
    public void theShareSheetMailsAndCopiesTheLinkAndGreysOutMissingApps() throws Exception {
        int id = newPost(1, "Share me", 1);
        FullPostActivity screen = open(id, false);

        // The share apps are not installed in this test, so the twitter and whatsapp clicks leave
        // the sheet showing. The email entry starts an intent that wraps a SENDTO mail in
        // EXTRA_INTENT, with the post title as its subject.
        Dialog sheet = shareSheet(screen);
        sheet.findViewById(R.id.share_twitter).performClick();
        sheet.findViewById(R.id.share_whatsapp).performClick();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.share_email).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Share me", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shareSheet(screen).findViewById(R.id.share_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://localhost/post/" + id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aTweetIsReportedAsAShareAndWhatsappGetsTheLink() throws Exception {
        int id = newPost(1, "Tweet me", 1);
        FullPostActivity screen = open(id, false);
        // The packages are installed before any sheet is opened, so both entries act instead of
        // being greyed out.
        Stub.install("com.twitter.android", "com.whatsapp");

        shareSheet(screen).findViewById(R.id.share_whatsapp).performClick();
        Intent whatsapp = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // WhatsApp gets an intent aimed at its package, with text ending in the post link.
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://localhost/post/" + id));

        shareSheet(screen).findViewById(R.id.share_twitter).performClick();
        ShadowActivity.IntentForResult tweet = shadowOf(screen).getNextStartedActivityForResult();
        // The tweet is started for a result with this request code. A RESULT_OK with no data is
        // reported as a share, and the "+3 points" text appears on screen.
        assertEquals(64208, tweet.requestCode);
        shadowOf(screen).receiveResult(tweet.intent, Activity.RESULT_OK, null);
        Stub.until(() -> Stub.find(screen, "+3 points") != null);
    }

    @Test
    public void aFacebookShareIsReportedAsAShare() throws Exception {
        int id = newPost(1, "Post me", 1);
        FullPostActivity screen = open(id, false);
        // Granted on install; Robolectric grants it only when asked to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        shareSheet(screen).findViewById(R.id.share_facebook).performClick();
        Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // Builds the protocol result for the started dialog from an empty bundle and no error,
        // which the screen reports as a share.
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), null));
        Stub.until(() -> Stub.find(screen, "+3 points") != null);
    }

    @Test
    public void reportingThePost() throws Exception {
        int id = newPost(1, "Report me", 1);
        Stub.signUp(Stub.nick("rp"));
        FullPostActivity screen = open(id, false);

        shadowOf(screen).clickMenuItem(R.id.report_post_action);
        report(screen, R.string.report_post_confirm, R.string.report_post_complete);
    }

    @Test
    public void deletingOwnPostClosesItAndTellsTheScreenBelow() throws Exception {
        int id = newPost(1, "Delete me", 1);
        FullPostActivity screen = open(id, false);

        shadowOf(screen).clickMenuItem(R.id.delete_post_action);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.post_delete_confirm), shadowOf(confirm).getMessage().toString());
        Stub.press(AlertDialog.BUTTON_POSITIVE);
        // After the confirmation the screen finishes, tunnels a "delete" action, and the author is
        // left with no posts.
        Stub.until(screen::isFinishing);
        assertEquals("delete", tunnel(screen).get(0).getString("action"));
        assertTrue(Stub.postsOf(UserDataSource.readNick()).isEmpty());
    }

    @Test
    public void relatedPostsOpenOtherPosts() throws Exception {
        int related = newPost(1, "Related", 1);
        // The same author publishes a second post; the test expects the first one as its first
        // related post.
        int id = Stub.publish(1, "With relateds", "Some words", 1);
        FullPostActivity screen = open(id, false);

        int relateds = ((FullPostAdapter) ((RecyclerView) screen.findViewById(R.id.comments_content)).getAdapter()).getPost().getRelateds().size();
        // (relateds + 2) / 3 rounds up a division by 3; for example, 4 related posts give (4 + 2)
        // / 3 = 2 rows of type 26.
        assertEquals((relateds + 2) / 3, rows(screen, 26));
        holders(screen, RelatedPostsViewHolder.class).get(0).itemView.findViewById(R.id.post1).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(related, next.getIntExtra("postId", -1));
    }

    @Test
    public void downloadingAsPdf() throws Exception {
        int id = newPost(1, "Print me", 1);
        FullPostActivity screen = open(id, false);

        // Only the final buttons row of template 6 offers the download, and this flavour shows no
        // template 6; the row's listener is the fragment.
        ((FullPostFragment) screen.getSupportFragmentManager().findFragmentById(R.id.full_post_fragment)).onDownloadClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        Stub.until(() -> downloads.getRequestCount() == 1);
        DownloadManager.Request enqueued = null;
        // The request ids are not known, so ids are tried from 0 upward until the first one that
        // returns an enqueued request.
        for (long n = 0; enqueued == null; n++)
            enqueued = downloads.getRequest(n);
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertEquals("https://localhost/download/" + id + ".pdf", request.getUri().toString());
        // The download targets /download/<id>.pdf, and the file is named after the post title plus
        // " - Androidapps.pdf".
        assertTrue(request.getDestination().toString().endsWith("Print me - Androidapps.pdf"));
    }

    @Test
    public void editingOwnPostShowsFieldErrorsAndReloadsThePost() throws Exception {
        int id = newPost(1, "Before", 1);
        FullPostActivity screen = open(id, false);

        shadowOf(screen).clickMenuItem(R.id.edit_post_action);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class, intent).setup().get();
        CustomEditText title = edit.findViewById(R.id.title);
        assertEquals("Before", title.getText());
        // An empty title puts an error on the field's inner TextInputLayout and keeps the edit
        // screen open.
        title.setText("");
        edit.findViewById(R.id.submit_button).performClick();
        TextInputLayout titleLayout = title.findViewById(R.id.text_input);
        Stub.until(() -> titleLayout.getError() != null);

        title.setText("After");
        edit.findViewById(R.id.submit_button).performClick();
        // A valid title finishes the editor. Its result, passed to the post screen through
        // receiveResult, makes the post reload with the new title.
        Stub.until(edit::isFinishing);
        shadowOf(screen).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Stub.until(() -> "After".equals(text(screen, R.id.title)));
    }

    @Test
    public void actionsOnTheScreensAboveReachTheTunnel() throws Exception {
        Stub.boot();
        FullPostActivity screen = open(Stub.postsOf("stepper").get(0).getId(), false);

        // The author's profile is started for the tunnel; a follow done there comes back.
        screen.findViewById(R.id.username).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivityForResult().intent;
        Bundle follow = new Bundle();
        follow.putString("action", "follow");
        follow.putString("nick", "someone");
        follow.putBoolean("following", true);
        ArrayList<Bundle> actions = new ArrayList<>();
        actions.add(follow);
        // The result mimics a profile screen: code RESULT_DONE_ACTIONS and an "actions" list. The
        // post screen copies the actions it receives into its own tunnel.
        shadowOf(screen).receiveResult(profile, C.RESULT_DONE_ACTIONS, new Intent().putParcelableArrayListExtra("actions", actions));

        assertEquals("someone", tunnel(screen).get(0).getString("nick"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the post as a list row does, and waits until it shows. */
    static FullPostActivity open(int id, boolean goToComments) throws Exception {
        // goToComments is added only when true, so a plain open carries no such extra at all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullPostActivity.class).putExtra("postId", id);
        if (goToComments)
            intent.putExtra("goToComments", true);
        FullPostActivity screen = Robolectric.buildActivity(FullPostActivity.class, intent).setup().get();
        // Returns only once loading_layout is gone, so callers can read the post's views at once.
        Stub.until(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return screen;
    }

    static String text(FullPostActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static <T> ArrayList<T> holders(FullPostActivity screen, Class<T> type) {
        // Idling first runs any pending adapter updates and layout. Only children attached to the
        // RecyclerView are read, so rows outside the laid-out area are not returned.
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

    /** Signs a new author up, starts the app and publishes a post of that author; returns its id. */
    private static int newPost(int type, String title, int pictures) throws Exception {
        // Each call signs up a new author and boots as them. A later signUp in a test then opens
        // the screen as a different user from the author.
        Stub.signUp(Stub.nick("au"));
        Stub.boot();
        return Stub.publish(type, title, "Some words", pictures);
    }

    /** Writes a comment (or an answer) through the app's own parser, as the signed-in user. */
    private static void comment(int postId, String text, int answering) throws Exception {
        // Goes through the app's UploadCommentParser with an empty attachment list, as whoever is
        // signed in at the time.
        Stub.call(UploadCommentParser.PostAnswerListener.class,
                l -> new UploadCommentParser(l, text, postId, new ArrayList<>(), answering));
    }

    static void send(FullPostActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.answer_edittext)).setText(text);
        // Only fills the box and presses send; callers wait for the result themselves.
        screen.findViewById(R.id.send_button).performClick();
    }

    static String commentText(CommentViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.content)).getText().toString();
    }

    /** How many rows of the list have this view type (20 is a comment). */
    static int rows(FullPostActivity screen, int viewType) {
        // Counts adapter items, not views, so rows that are not laid out are counted too.
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.comments_content)).getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == viewType)
                n++;
        return n;
    }

    /** The actions the screen hands back to the one below it. */
    static ArrayList<Bundle> tunnel(FullPostActivity screen) {
        // Asserts the result code first; the "actions" list is read from the result intent only
        // after that.
        assertEquals(C.RESULT_DONE_ACTIONS, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getParcelableArrayListExtra("actions");
    }

    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // Touch down, then advance the main looper 200 ms past the long-press timeout so the
        // long-click callback runs, then touch up with the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Checks the question of the causes dialog, sends the first cause and waits for the thanks. */
    static void report(FullPostActivity screen, int question, int thanks) throws Exception {
        // Idles so the causes dialog is showing. Its question is the string with the app name
        // filled in; the accept button sends the first cause, and the wait is for the thanks text.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog causes = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(question, screen.getString(R.string.app_name)),
                ((TextView) causes.findViewById(R.id.text)).getText().toString());
        causes.findViewById(R.id.buttonAccept).performClick();
        Stub.until(() -> Stub.find(screen, screen.getString(thanks)) != null);
    }

    static String result(FullPostActivity screen, int choice) {
        // Reads the percent text inside one choice, e.g. "100% (1)".
        return ((TextView) screen.findViewById(choice).findViewById(R.id.result_percent)).getText().toString();
    }

    static Dialog shareSheet(FullPostActivity screen) {
        screen.findViewById(R.id.share_button).performClick();
        // The share button shows the sheet as the latest dialog, so each call opens a new sheet.
        return ShadowDialog.getLatestDialog();
    }
}
