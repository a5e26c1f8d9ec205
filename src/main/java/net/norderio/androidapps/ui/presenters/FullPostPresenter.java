/*
 * Drives a full-post screen: it loads a post by id, then its comments page by page, then related
 * posts once comments run out, and routes user actions (commenting, liking, reporting, deleting,
 * downloading) to async parsers whose callbacks update the fragment. reload() fetches the post,
 * and onLoadPostSuccess resets the comment map and feeds the post's embedded first page through
 * onLoadCommentsSuccess. The loadingInProgress flag lets only one comment or related load run at a
 * time and blocks reload() meanwhile. A successful comment upload leaves commentPending and
 * answeringTo set so the next first-page load can hand them to the fragment before they are
 * cleared.
 */
package net.norderio.androidapps.ui.presenters;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;

import java.io.File;
import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.SearchParser;
import net.norderio.androidapps.data.net.content.DeleteCommentParser;
import net.norderio.androidapps.data.net.content.DeletePostParser;
import net.norderio.androidapps.data.net.content.GetCommentsParser;
import net.norderio.androidapps.data.net.content.GetDownloadLinkParser;
import net.norderio.androidapps.data.net.content.GetPostParser;
import net.norderio.androidapps.data.net.content.GetRelatedsParser;
import net.norderio.androidapps.data.net.content.LikeCommentParser;
import net.norderio.androidapps.data.net.content.ReportCommentParser;
import net.norderio.androidapps.data.net.content.ReportPostParser;
import net.norderio.androidapps.data.net.content.UploadCommentParser;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.activities.ActionsTunnelActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.ui.view_holders.CommentViewHolder;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

public class FullPostPresenter extends LTMPresenter implements SearchParser.SearchListener, DeleteCommentParser.DeleteCommentListener,
        DeletePostParser.DeletePostListener, GetCommentsParser.GetCommentsListener,
        GetPostParser.GetPostListener, GetRelatedsParser.GetRelatedsListener, LikeCommentParser.LikeCommentListener,
        ReportCommentParser.ReportCommentListener, ReportPostParser.ReportPostListener,
        UploadCommentParser.PostAnswerListener, GetDownloadLinkParser.GetDownloadLinkListener {

    /**
     * Held so setPost and cancelParser can cancel a running post load; set back to null once the
     * post is applied.
     */
    private GetPostParser postParser;
    /**
     * Held for cancellation; cleared in both comment-load callbacks.
     */
    private GetCommentsParser commentsParser;
    /**
     * Held for cancellation; cleared in both related-load callbacks.
     */
    private GetRelatedsParser relatedsParser;
    /**
     * Non-null while a download-link request is running, which lets downloadPost ignore repeated
     * taps.
     */
    private GetDownloadLinkParser downloadLinkParser = null;
    private Post post;
    private int postId;
    /**
     * Page 1 comes embedded in the post; listScroll increments this before each further page, and
     * a failed load decrements it back.
     */
    private int commentsPage = 1;
    /**
     * True from a comment upload until the next comments load finishes, so the fragment can react
     * to the newly posted comment.
     */
    private boolean commentPending = false;
    /**
     * Id of the comment being answered, or -1 for a top-level comment; reset to -1 after each
     * comments load or on upload error.
     */
    private int answeringTo = -1;
    private FullPostFragment fragment;
    /**
     * Keyed by comment id, holding top-level comments and their answers flattened together;
     * recreated each time a post loads.
     */
    private SparseArray<Comment> comments;
    /**
     * Set by loadComments and loadRelateds and cleared only in their callbacks or by setPost;
     * while true, reload, listScroll and both loaders do nothing.
     */
    private boolean loadingInProgress = false;
    /**
     * Becomes true when a comments page comes back empty, which makes listScroll move on to
     * related posts.
     */
    private boolean noMoreComments = false;
    /**
     * The last autocomplete text, handed back to the fragment with the search results and then
     * emptied.
     */
    private String autoCompleteQuery;
    /**
     * Holds at most one image, since setImage replaces index 0 rather than adding a second entry.
     */
    private ArrayList<Uri> imageUris = new ArrayList<>();
    /**
     * View holders of likes in flight, keyed by comment id; an entry blocks a second like request
     * for that comment until the response arrives.
     */
    private SparseArray<CommentViewHolder> likingViewHolders = new SparseArray<>();
    /**
     * Set after a successful comment upload so the next post load reports the new comment count to
     * the hosting activity.
     */
    private boolean pendingTunnelUpdate = false;
    /**
     * True when the post has no related posts or the last related batch was empty, which stops
     * further related loads.
     */
    private boolean noMoreRelateds = false;

    public FullPostPresenter(FullPostFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Cancels in-flight post, comment and related-post loads and clears the flag, so reload() is
     * not blocked by a load for the previous post.
     */
    public void setPost(int postId) {
        this.postId = postId;
        if (postParser != null) postParser.cancel(true);
        if (commentsParser != null) commentsParser.cancel(true);
        if (relatedsParser != null) relatedsParser.cancel(true);
        loadingInProgress = false;
        reload();
    }

    @Override
    public void reload() {
        // reload does not set loadingInProgress itself, so it only guards against starting while a
        // comments or related load is active; the result arrives in onLoadPostSuccess.
        if (!loadingInProgress) {
            postParser = new GetPostParser(this, postId);
            postParser.execute();
        }
    }

    /**
     * Relies on post already being loaded, since the request uses post.getId().
     */
    private void loadComments() {
        if (!loadingInProgress) {
            loadingInProgress = true;
            commentsParser = new GetCommentsParser(this, post.getId(), commentsPage);
            commentsParser.execute();
            fragment.setLoadingComments(true);
        }
    }

    private void loadRelateds() {
        if (!loadingInProgress) {
            loadingInProgress = true;
            relatedsParser = new GetRelatedsParser(this, post.getId(), post.getRelatedsIds());
            relatedsParser.execute();
            fragment.setLoadingComments(true);
        }
    }

    /**
     * Blank or whitespace-only text is ignored. The analytics label depends on reply and image
     * state: for example, answeringTo -1 with one attached image logs "Main"/"Comment with image",
     * while a reply without an image logs "Comment"/"Comment".
     */
    public void sendComment(String text, int answeringTo) {
        if (!text.trim().isEmpty()) {
            fragment.showLoadDialog(R.string.publish_progress);
            new UploadCommentParser(this, text, post.getId(), imageUris, answeringTo).execute();
            commentPending = true;
            this.answeringTo = answeringTo;
            if (answeringTo == -1 && imageUris.isEmpty()) {
                AppApplication.logEvent("Post", "Main", "Comment");
            } else if (answeringTo == -1 && !imageUris.isEmpty()) {
                AppApplication.logEvent("Post", "Main", "Comment with image");
            } else if (imageUris.isEmpty()) {
                AppApplication.logEvent("Post", "Comment", "Comment");
            } else {
                AppApplication.logEvent("Post", "Comment", "Comment with image");
            }
        }
    }

    @Override
    public void onUploadCommentSuccess(ArrayList<Medal> medals, Points points) {
        deleteImages();
        fragment.clearImage();
        fragment.clearCommentInput();
        if (fragment.getActivity() != null) {
            ((LTMActivity) fragment.getActivity()).getMedalsManager().showMedals(medals, null);
            UIUtils.showPoints(points, (LTMActivity) fragment.getActivity());
        }
        pendingTunnelUpdate = true;
        reload();
    }

    @Override
    public void onUploadCommentError(String error_message) {
        commentPending = false;
        answeringTo = -1;
        fragment.showError(error_message);
    }

    /**
     * A like is sent only if none is pending for that comment and the comment is known. Logged-out
     * users get the icon restored with NO_CHANGE and are shown the login chooser instead.
     */
    public void likeComment(int commentId, CommentViewHolder viewHolder) {
        if (UserDataSource.isLogged()) {
            if (likingViewHolders.get(commentId) == null && comments.get(commentId) != null) {
                likingViewHolders.put(commentId, viewHolder);
                new LikeCommentParser(this, commentId).execute();
                AppApplication.logEvent("Post", "Comment", "Like");
            }
        } else {
            viewHolder.drawLikeIcon(CommentViewHolder.NO_CHANGE);
            UIUtils.showLoginChooser((LTMActivity) fragment.getActivity());
        }
    }

    public void deleteComment(int commentId) {
        new DeleteCommentParser(this, commentId).execute();
    }

    public void reportComment(int commentId, int reason) {
        new ReportCommentParser(this, commentId, reason).execute();
    }

    public void reportPost(int reason) {
        new ReportPostParser(this, postId, reason).execute();
        AppApplication.logEvent("Post", "Main", "Report");
    }

    public boolean canDeleteComment(int commentId) {
        return comments.get(commentId).canDelete();
    }

    /**
     * Adjusts the local count by one step: a comment with 4 likes becomes 5 when liked and 3 when
     * unliked. Unknown ids are ignored.
     */
    private void updateCommentLikeState(boolean like, int commentId) {
        Comment comment = comments.get(commentId);
        if (comment != null) {
            comment.setLiking(like);
            if (like) {
                comment.setNumLikes(comment.getNumLikes() + 1);
            } else {
                comment.setNumLikes(comment.getNumLikes() - 1);
            }
            fragment.updateComment(comment);
        }
    }

    /**
     * Updates only the local post model. For example, 10 likes with liking true becomes 11, and
     * that new count is returned for display.
     */
    public int updateLike(boolean liking) {
        post.setNumLikes(post.getNumLikes() + (liking ? 1 : -1));
        post.setHasLiked(liking);
        return post.getNumLikes();
    }

    public Post getPost() {
        return post;
    }

    public SparseArray<Comment> getComments() {
        return comments;
    }

    /**
     * The user's own nick opens the profile tab of MainActivity. Any other nick opens UserActivity
     * for a result with REQUEST_DONE_ACTIONS, so the hosting activity receives it.
     */
    public void onUserClick(String nick) {
        if (fragment.getActivity() != null) {
            if (UserDataSource.me(nick)) {
                Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                intent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                fragment.startActivity(intent);
            } else {
                Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
                intent.putExtra("nick", nick);
                fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
            }
            AppApplication.logEvent("Post", "Main", "Go to user");
        }
    }

    /**
     * Loads more once the last visible position comes within SCROLL_LIMIT of the end. For example,
     * 5 visible items starting at 20 out of 30 trigger a load when 25 >= 30 - SCROLL_LIMIT.
     * Comments are loaded until exhausted, then related posts.
     */
    public void listScroll(int visibleItemCount, int totalItemCount, int firstVisibleItem) {
        if (!loadingInProgress && visibleItemCount + firstVisibleItem >=  totalItemCount - UIUtils.SCROLL_LIMIT) {
            if (!noMoreComments) {
                commentsPage++;
                loadComments();
            } else if (!noMoreRelateds) {
                loadRelateds();
            }
        }
    }

    /**
     * Same routing as onUserClick, using the post author's nick; here the analytics event is
     * logged only when opening another user.
     */
    public void onPostUserClick() {
        if (fragment.getActivity() != null) {
            if (UserDataSource.me(post.getUser().getNick())) {
                Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                intent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                fragment.startActivity(intent);
            } else {
                Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
                intent.putExtra("nick", post.getUser().getNick());
                fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
                AppApplication.logEvent("Post", "Main", "Go to user");
            }
        }
    }

    @Override
    public void cancelParser() {
        if (commentsParser != null && commentsParser.getStatus() != AsyncTask.Status.FINISHED) {
            commentsParser.cancel(true);
        }
        if (postParser != null && postParser.getStatus() != AsyncTask.Status.FINISHED) {
            postParser.cancel(true);
        }
        if (relatedsParser != null && relatedsParser.getStatus() != AsyncTask.Status.FINISHED) {
            relatedsParser.cancel(true);
        }
    }

    @Override
    public void reportCommentComplete(ArrayList<Medal> medals, Points points) {
        fragment.showCommentReportComplete(medals, points);
    }

    public void autoCompleteUsers(String name) {
        autoCompleteQuery = name;
        new SearchParser(this, name, "", SearchParser.SEARCH_USERS).execute();
    }

    /**
     * Keeps a single image: the first call adds it, and later calls replace it at index 0.
     */
    public void setImage(Uri pictureUri) {
        if (imageUris.size() == 0) {
            imageUris.add(pictureUri);
        } else {
            imageUris.set(0, pictureUri);
        }
    }

    public void deleteImages() {
        for (Uri image : imageUris) {
            // Only files whose path contains "norderio" are deleted from disk. Any other picked
            // image is just dropped from the list.
            if (image.getPath().contains("norderio")) {
                File file = new File(image.getPath());
                file.delete();
            }
        }
        imageUris.clear();
    }

    public int getCountImages() {
        return imageUris.size();
    }

    @Override
    public void deleteCommentComplete() {
        fragment.hideLoadDialog();
        fragment.showCommentDelete(AppApplication.getInstance().getString(R.string.comment_delete_complete));
        reload();
    }

    @Override
    public void deleteCommentError(String errorMessage) {
        fragment.hideLoadDialog();
        fragment.showCommentDelete(errorMessage);
    }

    @Override
    public void onLikeCommentComplete(int id, boolean liked, ArrayList<Medal> medals, Points points) {
        if (likingViewHolders.get(id) != null) {
            likingViewHolders.get(id).drawLikeIcon(liked ? CommentViewHolder.DRAW_FULL : CommentViewHolder.DRAW_EMPTY);
        }
        likingViewHolders.remove(id);
        updateCommentLikeState(liked, id);
        if (fragment.getActivity() != null) {
            ((LTMActivity) fragment.getActivity()).getMedalsManager().showMedals(medals, null);
            UIUtils.showPoints(points, (LTMActivity) fragment.getActivity());
        }
    }

    @Override
    public void onLikeCommentError(int id, String error_message) {
        if (likingViewHolders.get(id) != null) {
            likingViewHolders.get(id).drawLikeIcon(CommentViewHolder.NO_CHANGE);
        }
        likingViewHolders.remove(id);
        fragment.showError(error_message);
    }

    @Override
    public void onLoadPostSuccess(Post post) {
        if (fragment.isAdded()) {
            if (post == null) {
                fragment.getActivity().finish();
            } else {
                this.post = post;
                fragment.prepareView(this.post);
                comments = new SparseArray<>();
                commentsPage = 1;
                onLoadCommentsSuccess(post.getComments());
                // A post without related posts never triggers loadRelateds from scrolling.
                noMoreRelateds = this.post.getRelateds().isEmpty();
                if (pendingTunnelUpdate) {
                    ((ActionsTunnelActivity) fragment.getActivity()).addCommentsToTunnel(this.post.getId(), this.post.getNumComments());
                    pendingTunnelUpdate = false;
                }
                postParser = null;
            }
        }
    }

    @Override
    public void onLoadPostError(String errorMessage) {
        fragment.showError(errorMessage, true);
    }

    @Override
    public void onLoadDeletedPost() {
        onLoadPostError(fragment.getString(R.string.error_post_deleted));
    }

    @Override
    public void onLoadCommentsSuccess(ArrayList<Comment> comments) {
        noMoreComments = comments.isEmpty();
        for (Comment data : comments) {
            this.comments.put(data.getId(), data);
            for (Comment answer : data.getAnswers()) {
                this.comments.put(answer.getId(), answer);
            }
        }
        // When called from onLoadPostSuccess the list already is the post's own, so the identity
        // check skips it. For later pages, the post's comment list is replaced by that page.
        if (comments != post.getComments()) post.setComments(comments);
        fragment.hideLoadDialog();
        fragment.setRefreshing(false);
        fragment.setLoadingComments(false);
        if (commentsPage == 1) {
            fragment.onCommentsLoaded(comments, commentPending, answeringTo);
        } else {
            fragment.appendComments(comments);
        }
        commentPending = false;
        answeringTo = -1;
        loadingInProgress = false;
        commentsParser = null;
    }

    @Override
    public void onLoadCommentsError(String errorMessage) {
        fragment.setRefreshing(false);
        fragment.setLoadingComments(false);
        fragment.showError(errorMessage);
        // Steps the page back so the next scroll requests the same page again. For example, a
        // failed page 3 resets to 2, and the next listScroll increments it back to 3.
        commentsPage--;
        loadingInProgress = false;
        commentsParser = null;
    }

    @Override
    public void onSearchComplete(ArrayList<Post> posts, ArrayList<LTMSimpleUser> users) {
        ArrayList<String> usersNames = new ArrayList<>();
        for (LTMSimpleUser user : users) {
            usersNames.add("@" + user.getNick());
        }
        fragment.setAutoCompleteUsersToAdapter(autoCompleteQuery, usersNames);
        autoCompleteQuery = "";
    }

    @Override
    public void onSearchError(String error_message) {
        fragment.showError(error_message);
    }

    /**
     * Asks for confirmation in a non-cancelable dialog. Only "yes" sends the delete request; "no"
     * just closes the dialog.
     */
    public void deletePost() {
        new AlertDialog.Builder(fragment.getContext())
                .setMessage(R.string.post_delete_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.showLoadDialog(R.string.generic_deleting);
                        new DeletePostParser(FullPostPresenter.this, postId).execute();
                        AppApplication.logEvent("Post", "Main", "Delete");
                    }
                })
                .setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    @Override
    public void deleteComplete() {
        fragment.hideLoadDialog();
        fragment.showDeleteComplete();
        Task<Void> task = FirebaseAppIndex.getInstance().remove(post.getUrl());
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void voidResult) {
                RC.log(Log.INFO, "App Indexing API: Successfully removed post");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                RC.log(Log.ERROR, "App Indexing API: Failed to remove post, " + exception.getMessage());
            }
        });
    }

    @Override
    public void errorDelete(String error) {
        fragment.showError(error);
    }

    @Override
    public void reportPostComplete(ArrayList<Medal> medals, Points points) {
        fragment.showReportComplete(medals, points);
    }

    @Override
    public void onLoadRelatedsSuccess(ArrayList<Post> relateds) {
        noMoreRelateds = relateds.isEmpty();
        post.getRelateds().addAll(relateds);
        fragment.hideLoadDialog();
        fragment.setRefreshing(false);
        fragment.setLoadingComments(false);
        fragment.appendRelateds();
        loadingInProgress = false;
        relatedsParser = null;
    }

    @Override
    public void onLoadRelatedsError(String errorMessage) {
        fragment.setRefreshing(false);
        fragment.setLoadingComments(false);
        fragment.showError(errorMessage);
        loadingInProgress = false;
        relatedsParser = null;
    }

    /**
     * Repeated taps are ignored while a link request is pending, because the field stays non-null
     * until a callback clears it.
     */
    public void downloadPost() {
        if (downloadLinkParser == null) {
            downloadLinkParser = new GetDownloadLinkParser(this, post.getId());
            downloadLinkParser.execute();
            AppApplication.logEvent("Post", "Download");
            fragment.showToast(R.string.download_begin);
        }
    }

    @Override
    public void onGetDownloadLinkSuccess(String url) {
        downloadLinkParser = null;
        try {
            Context context = AppApplication.getContext();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(post.getTitle());
            request.setDescription(context.getString(R.string.app_name));
            request.setDestinationInExternalFilesDir(
                    context, Environment.DIRECTORY_DOWNLOADS,
                    post.getTitle() + " - " + context.getString(R.string.app_name) + ".pdf");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(browserIntent);
        }
    }

    @Override
    public void onGetDownloadLinkError(String errorMessage) {
        downloadLinkParser = null;
        fragment.showError(errorMessage);
    }

}
