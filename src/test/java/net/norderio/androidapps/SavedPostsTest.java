/*
 * Exercises saved posts: the list in SavedPostsActivity with its folders, and the save dialog
 * opened from FullPostActivity, checking rows, toolbar titles and dialogs after every asynchronous
 * step. row waits for the swipe refresh to stop before it reads a child, and both row and rows lay
 * the RecyclerView out first, because children only exist after layout. In the root list and in
 * the save dialog, row 0 is "New folder", so folders start at index 1 and posts come after the
 * folders.
 */
package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.norderio.androidapps.data.net.savedPosts.addSavedPostParser;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.SavedPostsActivity;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Saved posts and their folders, and saving a post from the full post, joined to the stand-in
 * server. Each test has a fresh user with one post of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPostsTest {

    /**
     * The id that publish returned in the setup, used both to open the post and to save it.
     */
    private int postId;

    @Before
    public void signUpInitAndPublish() throws Exception {
        Stub.start();
        Stub.signUp(Stub.nick("sv"));
        Stub.boot();
        postId = Stub.publish(1, "Ranked", "A post", 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Row i of the saved-posts list under root, once its load has ended. */
    private static View row(View root, int i) throws Exception {
        SwipeRefreshLayout refresh = root.findViewById(R.id.swipable_refresh);
        // Waiting for the refresh to end keeps a half-loaded list from being read.
        Stub.until(() -> !refresh.isRefreshing());
        return ((RecyclerView) Stub.laidOut(root.findViewById(R.id.list))).getChildAt(i);
    }

    private static int rows(View root) {
        // rows does not wait, so callers either call row first or wrap rows in Stub.until.
        return ((RecyclerView) Stub.laidOut(root.findViewById(R.id.list))).getChildCount();
    }

    private static AlertDialog dialog() {
        // Returns null while no dialog has been shown, which the wait on save_button relies on;
        // any other kind of dialog makes the cast throw.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a folder name into the folder dialog and accepts it. */
    private static void nameFolder(String name) {
        ((EditText) dialog().findViewById(R.id.edit)).setText(name);
        // dialog() is read again here, and the latest dialog is the one holding the folder name.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static SavedPostsActivity savedPosts() {
        // setup takes the activity through create, start and resume, so its first load has already
        // started.
        return Robolectric.buildActivity(SavedPostsActivity.class).setup().get();
    }

    private static View screen(Activity activity) {
        // The decor view is the root of the whole window, so views inside fragments can be found
        // from it.
        return activity.getWindow().getDecorView();
    }

    private static boolean editShown(Activity activity) {
        // The edit action is visible only while a folder is open, as the checks after opening a
        // folder and after going up show.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.saved_posts_edit_action).isVisible();
    }

    @Test
    public void savingFromTheFullPostGoesIntoTheRootOrIntoAFolderMadeInTheDialog() throws Exception {
        FullPostActivity post = Robolectric.buildActivity(FullPostActivity.class,
                new Intent().putExtra("postId", postId)).setup().get();
        // The save button is only used once the post has finished loading.
        Stub.until(() -> post.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        Stub.laidOut(screen(post)).findViewById(R.id.save_button).performClick();
        Stub.until(() -> dialog() != null);
        Dialog toRoot = dialog();
        // The dialog's folder list has to finish loading before its save button is pressed;
        // pressing it saves into the root.
        row(toRoot.getWindow().getDecorView(), 0);
        toRoot.findViewById(R.id.save_button).performClick();
        Stub.until(() -> !toRoot.isShowing());

        screen(post).findViewById(R.id.save_button).performClick();
        // Waiting for a different instance makes sure the second save dialog is the one being
        // read.
        Stub.until(() -> dialog() != toRoot);
        Dialog toFolder = dialog();
        View folders = toFolder.getWindow().getDecorView();
        row(folders, 0);
        // The new user has no folders, so only the "New folder" row is there.
        assertEquals(1, rows(folders));
        row(folders, 0).findViewById(R.id.name).performClick();
        nameFolder("Cakes");
        assertEquals("Cakes", text(row(folders, 1), R.id.name));
        // Clicking a folder row in this dialog saves the post into that folder and closes the
        // dialog.
        row(folders, 1).findViewById(R.id.name).performClick();
        Stub.until(() -> !toFolder.isShowing());

        View root = screen(savedPosts());
        row(root, 0);
        // The root now holds "New folder", Cakes and the post saved at the root: 3 rows, with the
        // post last.
        assertEquals(3, rows(root));
        assertEquals("Ranked", text(row(root, 2), R.id.name));
        row(root, 1).findViewById(R.id.name).performClick();
        Stub.until(() -> text(root, R.id.toolbar_text).equals("Cakes"));
        // Inside Cakes there is no "New folder" row, only the copy saved there.
        assertEquals(1, rows(root));
        assertEquals("Ranked", text(row(root, 0), R.id.name));
    }

    @Test
    public void foldersAreMadeOpenedRenamedAndDeletedAndBackOrUpGoesToTheRootFirst() throws Exception {
        SavedPostsActivity activity = savedPosts();
        View screen = screen(activity);
        assertEquals("New folder", text(row(screen, 0), R.id.name));
        row(screen, 0).findViewById(R.id.name).performClick();
        nameFolder("Cakes");
        Stub.until(() -> rows(screen) == 2);
        View folder = row(screen, 1);
        assertEquals("Cakes", text(folder, R.id.name));
        // The list recycles the "New folder" row for a folder further down
        RecyclerView list = screen.findViewById(R.id.list);
        View recycled = row(screen, 0);
        // Binding position 1, a folder, into the view that showed "New folder" checks that the
        // image is reset to icon_folder and not left from the earlier row.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(recycled), 1);
        assertEquals(R.drawable.icon_folder,
                shadowOf(((ImageView) recycled.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        folder.findViewById(R.id.name).performClick();
        Stub.until(() -> text(screen, R.id.toolbar_text).equals("Cakes"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());
        assertTrue(editShown(activity));
        shadowOf(activity).clickMenuItem(R.id.saved_posts_edit_action);
        // The rename dialog opens already holding the current name.
        assertEquals("Cakes", ((EditText) dialog().findViewById(R.id.edit)).getText().toString());
        nameFolder("Pies");
        Stub.until(() -> text(screen, R.id.toolbar_text).equals("Pies"));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Stub.until(() -> text(screen, R.id.toolbar_text).equals("Saved posts"));
        assertFalse(editShown(activity));
        assertEquals("Pies", text(row(screen, 1), R.id.name));
        row(screen, 1).findViewById(R.id.name).performClick();
        Stub.until(() -> text(screen, R.id.toolbar_text).equals("Pies"));
        // Back inside a folder returns to the root instead of closing the screen.
        activity.onBackPressed();
        Stub.until(() -> text(screen, R.id.toolbar_text).equals("Saved posts"));
        assertFalse(activity.isFinishing());

        row(screen, 1).findViewById(R.id.del_button).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only folder leaves just the "New folder" row.
        Stub.until(() -> rows(screen) == 1);
        activity.onBackPressed();
        // Back at the root finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPostOpensMovesOnlyToAnotherFolderAndIsRemoved() throws Exception {
        // The post is saved with folder 0 before the screen opens, and the root list then shows it
        // after the folders.
        Stub.call(addSavedPostParser.addSavedPostListener.class, l -> new addSavedPostParser(l, postId, 0));
        SavedPostsActivity activity = savedPosts();
        View screen = screen(activity);
        // The presenter takes no new action while the first load runs.
        Stub.until(() -> rows(screen) == 2);
        ((SavedPostsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment))
                .getPresenter().addFolder("Cakes");
        // With Cakes added, the root has "New folder", Cakes and the post, so the post is at index
        // 2.
        Stub.until(() -> rows(screen) == 3);
        View post = row(screen, 2);
        post.findViewById(R.id.name).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(postId, open.getIntExtra("postId", 0));

        post.findViewById(R.id.move_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.move_layout).getVisibility());
        screen.findViewById(R.id.confirm_move_button).performClick();
        // Confirming the move at the root, where the post already sits, only shows this alert and
        // moves nothing.
        assertEquals("The post is already in this folder",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Tapping Cakes while moving moves the post there, which leaves two root rows and hides
        // the move bar.
        row(screen, 1).findViewById(R.id.name).performClick();
        Stub.until(() -> rows(screen) == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.move_layout).getVisibility());

        row(screen, 1).findViewById(R.id.name).performClick();
        Stub.until(() -> text(screen, R.id.toolbar_text).equals("Cakes"));
        assertEquals("Ranked", text(row(screen, 0), R.id.name));
        row(screen, 0).findViewById(R.id.del_button).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.until(() -> screen.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        // After the delete the folder is empty: no rows, with the empty text showing.
        assertEquals(0, rows(screen));
    }

    @Test
    public void theScreenClosesWithoutTheSavedPostsFeature() {
        // An empty feature map leaves saved posts turned off, so the screen finishes as soon as it
        // is set up.
        AppApplication.init(new SimpleArrayMap<String, Boolean>(), null, null, 0, null, null);
        assertTrue(savedPosts().isFinishing());
    }
}
