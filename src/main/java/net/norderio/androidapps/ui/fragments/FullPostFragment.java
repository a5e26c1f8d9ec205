/*
 * Shows a single post with its comments, likers and a zoomed image view, and lets a logged-in user
 * write comments and answers with @ mentions and a photo, like, vote, save, report, edit and
 * delete. The fragment only keeps layout state. Loading, paging, comments and reports go through
 * FullPostPresenter; likes, shares and votes through CommonPostActionsPresenter; follows through
 * FollowPresenter; photo picking and permissions through ImagesPresenter, and these presenters
 * call back into the public methods here. Views are built in onCreateView and the presenters are
 * created afterwards in onActivityCreated, while the comments adapter only exists once prepareView
 * has run for a loaded post. The zoomed image and the likers list are overlays tracked by flags
 * that onBackPressed closes first; each overlay hides the edit, delete and report menu items, and
 * closing it restores them from the post.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.ui.activities.ActionsTunnelActivity;
import net.norderio.androidapps.ui.activities.EditPostActivity;
import net.norderio.androidapps.ui.activities.ExplorerActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.LTMActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.CommentsContactAdapter;
import net.norderio.androidapps.ui.adapters.FullPostAdapter;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.adapters.UsersListAdapter;
import net.norderio.androidapps.ui.custom_views.CustomVerticalDividerItemDecoration;
import net.norderio.androidapps.ui.dialogs.SavePostDialog;
import net.norderio.androidapps.ui.dialogs.SpinnerAuxDialog;
import net.norderio.androidapps.ui.presenters.CommonPostActionsPresenter;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.FullPostPresenter;
import net.norderio.androidapps.ui.presenters.ImagesPresenter;
import net.norderio.androidapps.ui.view_holders.AbstractPostHolder;
import net.norderio.androidapps.ui.view_holders.CommentViewHolder;
import net.norderio.androidapps.utils.UIUtils;

/**
 * Acts as the view for the four presenters and as the listener for its adapters, the report
 * spinner dialog and the image picker, so most public methods are entry points called from those
 * objects rather than from the layout.
 */
public class FullPostFragment extends LTMFragment implements
        SwipeRefreshLayout.OnRefreshListener, CommentsContactAdapter.UserAutoCompleteListener,
        FullPostAdapter.FullPostAdapterListener, UsersListAdapter.UsersListListener,
        SpinnerAuxDialog.SpinnerAuxDialogListener, CommonPostActionsPresenter.CommonPostActionsListener,
        FollowPresenter.FollowListener,ImagesPresenter.ImageViewInterface {

    /**
     * Tags handed to SpinnerAuxDialog; onAcceptSpinnerDialog compares the returned tag against
     * both of them to decide whether the chosen cause applies to the post or to a comment.
     */
    protected static final String POST_REPORT_DIALOG_NAME = "report_post_spinner";
    protected static final String COMMENT_REPORT_DIALOG_NAME = "report_comment_spinner";
    
    //Presenters
    private FullPostPresenter postPresenter;
    /**
     * Receives the host activity cast to ActionsTunnelActivity, so this fragment can only be
     * hosted by such an activity.
     */
    private CommonPostActionsPresenter actionsPresenter;
    private FollowPresenter followPresenter;
    private ImagesPresenter imagesPresenter;

    //Layout references
    private SwipeRefreshLayout refreshLayout;
    /**
     * Gets its FullPostAdapter only in prepareView, which is why the lifecycle and update methods
     * check or assume the adapter before casting it.
     */
    private RecyclerView commentsList;
    private EditText commentInput;
    /**
     * Horizontal strip of mention suggestions under the input; it is shown and hidden by the
     * autocomplete watcher, setAutoCompleteUsersToAdapter and userSelected.
     */
    private RecyclerView suggestionsList;
    /**
     * Overlay listing the users who liked the post; its UsersListAdapter is filled with the post's
     * likers in prepareView.
     */
    private RecyclerView likesList;
    /**
     * Null until onCreateOptionsMenu has run; kept so that the overlays and prepareView can toggle
     * the edit, delete and report items later.
     */
    private Menu optionsMenu;

    //Layout states
    private boolean zoomedImageShown = false;
    /**
     * -1 means the next comment is top-level; any other value is the id of the top-level comment
     * being answered, and sendComment receives it as is.
     */
    private int answerToCommentId = -1;
    /**
     * The report dialog callback only returns a tag and a position, so the id of the comment to
     * report is kept here between longPressComment and onAcceptSpinnerDialog.
     */
    private int commentToReport;
    /**
     * Set only in showLikesList; onBackPressed reads it to close the likers overlay instead of
     * leaving.
     */
    private boolean likesListShown = false;

    /**
     * Finds the views and wires the list managers and the suggestion and likers adapters; no post
     * data exists yet, because the presenters are created later and the comments adapter waits for
     * prepareView.
     */
    @Override  public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_full_post,container,false);

        // Needed so that onCreateOptionsMenu is called and optionsMenu gets filled.
        setHasOptionsMenu(true);

        commentsList = (RecyclerView) rootView.findViewById(R.id.comments_content);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(),LinearLayoutManager.VERTICAL,false);
        commentsList.setLayoutManager(layoutManager);


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshable_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging is checked only on downward scrolls; the presenter gets the visible child
                // count, the total item count and the first visible index to decide whether to
                // fetch more comments.
                if(dy > 0) postPresenter.listScroll(layoutManager.getChildCount(),layoutManager.getItemCount(),layoutManager.findFirstVisibleItemPosition());
                    // Runs on every scroll event, whatever the direction, and enables
                    // pull-to-refresh only while item 0 is fully visible, so pulling down in the
                    // middle of the list scrolls it instead of reloading.
                    refreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        suggestionsList = (RecyclerView) rootView.findViewById(R.id.comment_suggestions);
        suggestionsList.setLayoutManager(new LinearLayoutManager(rootView.getContext(),LinearLayoutManager.HORIZONTAL,false));
        // The listener set on the next line receives userSelected when a suggestion is tapped.
        suggestionsList.setAdapter(new CommentsContactAdapter());
        ((CommentsContactAdapter) suggestionsList.getAdapter()).setListener(this);

        likesList = (RecyclerView) rootView.findViewById(R.id.likes_list);
        likesList.addItemDecoration(new CustomVerticalDividerItemDecoration(rootView.getContext()));
        likesList.setLayoutManager(new LinearLayoutManager(rootView.getContext(),LinearLayoutManager.VERTICAL,false));
        if (likesList.getAdapter() == null)
            likesList.setAdapter(new UsersListAdapter(this));
        
        commentInput = (EditText) rootView.findViewById(R.id.answer_edittext);

        return rootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All four presenters are built here, after the view exists, so every callback that
        // touches a presenter relies on this having run.
        postPresenter = new FullPostPresenter(this);
        actionsPresenter = new CommonPostActionsPresenter((ActionsTunnelActivity) getActivity());
        followPresenter = new FollowPresenter((ActionsTunnelActivity) getActivity());
        imagesPresenter = new ImagesPresenter(this,getActivity());
    }

    @Override public void onResume() {
        super.onResume();
        // The comments adapter owns the ad views; resuming, pausing and destroying them follows
        // the fragment lifecycle and is skipped while no post has been shown yet.
        if (commentsList.getAdapter() != null)
            ((FullPostAdapter) commentsList.getAdapter()).resumeAdViews();
    }

    @Override public void onPause() {
        if (commentsList.getAdapter() != null)(
                (FullPostAdapter) commentsList.getAdapter()).pauseAdViews();
        super.onPause();
    }

    @Override public void onDestroy() {
        // Also checks commentsList itself, since onDestroy can be reached when onCreateView never
        // built the view.
        if (commentsList != null && commentsList.getAdapter() != null)
            ((FullPostAdapter) commentsList.getAdapter()).destroyAdViews();
        super.onDestroy();
    }

    @Override  public void onStop() {
        // Stops the presenter's parsing whenever the fragment leaves the screen.
        postPresenter.cancelParser();
        super.onStop();
    }

    @Override  public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this code are handed to the actions presenter. REQUEST_EDIT_POST is the edit screen
        // started in onOptionsItemSelected, and any result from it reloads the post. Every other
        // code goes to the Facebook share callbacks and is treated as a camera or gallery result.
        if (requestCode == C.REQUEST_TWEET_COMPOSER) {
            // Only the result code is forwarded for the tweet composer; no intent data is used.
            actionsPresenter.onTwitterResult(resultCode);
        }else if(requestCode == C.REQUEST_EDIT_POST){
            // Any result from the edit screen reloads the post, whether it was saved or cancelled.
            postPresenter.reload();
        }else{
            // Every other result is handed to both presenters in this order, with the same code
            // and data.
            actionsPresenter.onActivityResult(requestCode,resultCode,data);
            imagesPresenter.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Closes one layer per press: the zoomed image first, then the likers list, then a
     * confirmation when there is unsent comment text or an attached photo; only with none of these
     * does it finish the activity at once.
     */
    public void onBackPressed() {
        if (zoomedImageShown){
            hideZoomedImage();
        }else if(likesListShown){
            showLikesList(false);
        }else if(commentInput.getText().length() > 0 || postPresenter.getCountImages() > 0){
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.comment_exit_confirm)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirming discards the attached photo through the presenter before
                            // the activity closes.
                            deleteImages();
                            getActivity().finish();
                        }
                    }).setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }else{
            getActivity().finish();
        }
    }

    /**
     * Clears any draft and answer target, shows the loading layout and asks the presenter for the
     * post; prepareView hides the loading layout again once the post has arrived.
     */
    public void setPost(int postId) {
        clearCommentInput();
        rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        postPresenter.setPost(postId);
        if (commentsList.getAdapter() != null)
            ((FullPostAdapter) commentsList.getAdapter()).resumeAdViews();
    }

    public void onHide(){
        if (commentsList.getAdapter() != null)
            ((FullPostAdapter) commentsList.getAdapter()).pauseAdViews();
    }

    @SuppressWarnings("deprecation")
    public void prepareView(Post post) {
        ((LTMActivity)getActivity()).setTitle(getString(R.string.post_published_by,postPresenter.getPost().getUser().getNick()));
        // The menu may not have been inflated yet; onCreateOptionsMenu applies the same three
        // visibility rules when it runs later.
        if(optionsMenu != null){
            optionsMenu.getItem(C.MENU_POSITION_EDIT).setVisible(postPresenter.getPost().canEdit());
            optionsMenu.getItem(C.MENU_POSITION_DELETE).setVisible(postPresenter.getPost().canDelete());
            optionsMenu.getItem(C.MENU_POSITION_REPORT).setVisible(!postPresenter.getPost().isMine());
        }
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);

        //EditText answer comments mechanisms
        if (!UserDataSource.isLogged()) {
            View.OnClickListener loginClickListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    UIUtils.showLoginChooser((LTMActivity) getActivity());
                }
            };
            commentInput.setFocusableInTouchMode(false);
            commentInput.setOnClickListener(loginClickListener);
            rootView.findViewById(R.id.send_button).setOnClickListener(loginClickListener);
            rootView.findViewById(R.id.answer_layout).setOnClickListener(loginClickListener);
            rootView.findViewById(R.id.photo_comments).setOnClickListener(loginClickListener);
        } else {
            rootView.findViewById(R.id.answer_layout).setOnClickListener(null);
            commentInput.setFocusableInTouchMode(true);
            commentInput.addTextChangedListener(new TextWatcher() {
                @Override  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override  public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Only spans are set here, never text, so this watcher does not trigger itself
                    // again.
                    // Each match gets its own span, since setting one span again only moves it.
                    int text_color = ContextCompat.getColor(rootView.getContext(), R.color.clickableText);
                    // Matches a @ or # followed by one or more characters from the ء-ي range,
                    // Latin letters, digits, underscores or hyphens; for "hi @ana_1 #top" the
                    // spans cover "@ana_1" and "#top", signs included.
                    Matcher mentionMatcher = Pattern.compile("@([ء-يA-Za-z0-9_-]+)").matcher(s.toString());
                    Matcher hashtagMatcher = Pattern.compile("#([ء-يA-Za-z0-9_-]+)").matcher(s.toString());
                    while (mentionMatcher.find()) {
                        // INCLUSIVE_EXCLUSIVE lets text typed right before a tag take the colour
                        // while text typed right after it stays plain.
                        s.setSpan(new ForegroundColorSpan(text_color), mentionMatcher.start(), mentionMatcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    while (hashtagMatcher.find()) {
                        s.setSpan(new ForegroundColorSpan(text_color), hashtagMatcher.start(), hashtagMatcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }                }
            });
            final View sendButton = rootView.findViewById(R.id.send_button);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Sends the current text together with answerToCommentId, so a value of -1
                    // posts a top-level comment and anything else posts an answer to that comment.
                    postPresenter.sendComment(commentInput.getText().toString(),answerToCommentId);
                }
            });
            commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // The keyboard's send action goes through the send button's handler, so
                        // hiding the keyboard and sending happen the same way for both.
                        sendButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
            //autoComplete
            commentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override public void afterTextChanged(Editable s) {
                    // A trailing space means the last word is complete, so no lookup starts and
                    // the suggestion list is left as it is.
                    if(!s.toString().endsWith(" ")){
                        String[] words = s.toString().split(" ");
                        // The last word must be @ plus at least one character: "hi @an" asks for
                        // "an", while "hi @" or "hi an" hides the suggestions.
                        if(words.length > 0 && words[words.length-1].startsWith("@") && words[words.length-1].length() > 1){
                            postPresenter.autoCompleteUsers(words[words.length-1].substring(1));
                        }else{
                            suggestionsList.setVisibility(View.GONE);
                        }
                    }
                }
            });
            rootView.findViewById(R.id.photo_comments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no photo attached this opens the camera or gallery chooser; otherwise a
                    // dialog offers either replacing the photo or removing it.
                    if(postPresenter.getCountImages() == 0){
                        UIUtils.showCameraGalleryChooser(getActivity(),imagesPresenter);
                    }else{
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.comment_overwrite_photo_confirm))
                                .setCancelable(false)
                                .setPositiveButton(R.string.publish_new_photo, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Both choices delete the presenter's image and reset the
                                        // button icon; only the replace choice then opens the
                                        // chooser again.
                                        postPresenter.deleteImages();
                                        clearImage();
                                        UIUtils.showCameraGalleryChooser(getActivity(),imagesPresenter);
                                    }})
                                .setNegativeButton(R.string.generic_delete,new DialogInterface.OnClickListener() {

                                    @Override                                   public void onClick(DialogInterface dialog, int which) {
                                        postPresenter.deleteImages();
                                        clearImage();
                                    }
                                }).show();
                    }
                }
            });
            rootView.findViewById(R.id.answer_to_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    new AlertDialog.Builder(getContext()).setMessage(R.string.comment_cancel_confirm)
                            .setCancelable(false)
                            .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling an answer hides the banner, clears the text and
                                    // resets the target to -1, so the next send is a top-level
                                    // comment.
                                    rootView.findViewById(R.id.answer_to_layout).setVisibility(View.GONE);
                                    commentInput.setText("");
                                    answerToCommentId = -1;
                                }
                            })
                            .setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            // The separator above the answer bar is made visible only on versions before Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                rootView.findViewById(R.id.answer_separator).setVisibility(View.VISIBLE);
            }
        }

        // A new adapter is created each time a post is loaded; its listener and the likers list
        // are set right after, before any adapter callback can reach this fragment.
        commentsList.setAdapter(new FullPostAdapter(rootView.getContext(), post));
        ((FullPostAdapter) commentsList.getAdapter()).setListener(FullPostFragment.this);
        ((UsersListAdapter) likesList.getAdapter()).setSimpleUsers(post.getLikers());

        // The "goToComments" extra scrolls to where the adapter places the comments and opens the
        // keyboard on the input.
        if (getActivity().getIntent().getBooleanExtra("goToComments", false)) {
            commentsList.scrollToPosition(((FullPostAdapter) commentsList.getAdapter()).getCommentsPosition());
            focusCommentEditText();
        }
    }

    /**
     * Receives lookup results that may come back after the user kept typing, so the current input
     * is checked again: the list is hidden when the text ends in a blank, when the last word no
     * longer starts with @, or when no users were found.
     */
    public void setAutoCompleteUsersToAdapter(String query, ArrayList<String> users) {
        String s = commentInput.getText().toString();
        String[] words = s.split(" ");
        if(!s.isEmpty() && s.substring(s.length()-1).trim().isEmpty() || !words[words.length-1].startsWith("@") || users.size() == 0){
            suggestionsList.setVisibility(View.GONE);
        }else{
            CommentsContactAdapter adapter = ((CommentsContactAdapter) suggestionsList.getAdapter());
            adapter.setUsers(users);
            adapter.notifyDataSetChanged();
            suggestionsList.setVisibility(View.VISIBLE);
            // The users are loaded first and then filtered by the query with its @ added back, for
            // example "@an" after a lookup for "an".
            adapter.getFilter().filter("@" + query);
        }
    }

    /**
     * Stops the refresh spinner, hands the comments to the adapter and, for a comment just sent,
     * scrolls to it once the list has been laid out.
     */
    public void onCommentsLoaded(final ArrayList<Comment> comments, final boolean newComment, final int newCommentAnsweringTo) {
        commentsList.setVisibility(View.VISIBLE);
        if(refreshLayout.isRefreshing())refreshLayout.setRefreshing(false);
        ((FullPostAdapter) commentsList.getAdapter()).setComments(comments);
        if(newComment){
            // Posting defers the scroll until after the adapter has bound the new comments, so the
            // positions it asks for exist.
            commentsList.post(new Runnable() {
                @Override public void run() {
                    if(newCommentAnsweringTo != -1){
                        Comment answeredComment= postPresenter.getComments().get(newCommentAnsweringTo);
                        if(answeredComment != null && answeredComment.getAnswers() != null){
                            int countAnswers = answeredComment.getAnswers().size();
                            // An answer lands after the answered comment and its answers: with the
                            // parent at position 5 and 2 answers, the list scrolls to 5 + 2 + 1 =
                            // 8.
                            commentsList.scrollToPosition(((FullPostAdapter) commentsList.getAdapter()).getPosById(newCommentAnsweringTo) + countAnswers+1);
                        }
                    }else if(comments.size() >= 3){
                        commentsList.smoothScrollToPosition(3);
                    }else if (comments.size() > 0){
                        commentsList.smoothScrollToPosition(2);
                    }
                }
            });
        }
    }

    /**
     * Ignores updates for any other post; otherwise the presenter returns the new like count and
     * the adapter's post gets that count and the liked flag before being redrawn.
     */
    @Override public void updatePostLikes(int postId, boolean liked) {
        if(postPresenter.getPost() != null && postPresenter.getPost().getId() == postId){
            int likes = postPresenter.updateLike(liked);
            Post post = ((FullPostAdapter) commentsList.getAdapter()).getPost();
            post.setNumLikes(likes);
            post.setHasLiked(liked);
            commentsList.getAdapter().notifyDataSetChanged();
        }
    }

    public void updateComment(Comment comment) {
        FullPostAdapter adapter = (FullPostAdapter) commentsList.getAdapter();
        adapter.updateComment(comment);
        adapter.notifyDataSetChanged();
    }

    /**
     * Also drops the answer target and its banner, so clearing always leaves the input ready for a
     * top-level comment.
     */
    public void clearCommentInput() {
        commentInput.setText("");
        commentInput.clearFocus();
        rootView.findViewById(R.id.answer_to_layout).setVisibility(View.GONE);
        answerToCommentId = -1;
    }

    @Override public void likePost(int id, AbstractPostHolder postHolder) {
        // The id argument is not used; the post id comes from the presenter.
        actionsPresenter.likePost(postPresenter.getPost().getId(),postHolder,CommonPostActionsPresenter.ORIG_POST);
    }

    @Override public void sharePost(int id) {
        actionsPresenter.sharePost(postPresenter.getPost(),getContext(),CommonPostActionsPresenter.ORIG_POST);
    }

    @Override public void onCommentUserClick(String nick) {
        postPresenter.onUserClick(nick);
    }

    @Override public void onPostUserClick(String nick) {
        // The nick argument is not passed on; the presenter works out the post author from its own
        // post.
        postPresenter.onPostUserClick();
    }

    @Override public void likeComment(int id, CommentViewHolder commentViewHolder) {
        postPresenter.likeComment(id,commentViewHolder);
    }

    /**
     * Users who may delete the comment get a delete confirmation; everyone else is offered a
     * report, which remembers the id and opens the cause picker.
     */
    @Override public void longPressComment(final int id) {
        AlertDialog.Builder al = new AlertDialog.Builder(getActivity());
        al.setCancelable(false);
        al.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override   public void onClick(DialogInterface dialog, int which) {}
        });
        if(postPresenter.canDeleteComment(id)){
            al.setMessage(R.string.comment_delete_confirm);
            al.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The loading dialog stays up until the presenter's delete result arrives.
                    showLoadDialog(R.string.generic_deleting);
                    postPresenter.deleteComment(id);
                }
            });
        }else{
            al.setMessage(R.string.comment_report_confirm1);
            al.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override  public void onClick(DialogInterface dialog, int which) {
                    commentToReport = id;
                    openCommentReportDialog();
                }
            });
        }
        al.show();
    }

    /**
     * Slides the overlay out to the right by its own width over 500 ms and marks it GONE only when
     * the animation ends, so it remains visible while moving; the title and menu items are
     * restored from the post.
     */
    @SuppressWarnings("deprecation") public void hideZoomedImage(){
        zoomedImageShown = false;
        final View zoomedImageLayout = rootView.findViewById(R.id.zoomed_image_layout);
        Animation animation = new TranslateAnimation(0, zoomedImageLayout.getWidth(), 0, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) { zoomedImageLayout.setVisibility(View.GONE); }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        zoomedImageLayout.startAnimation(animation);
        ((LTMActivity)getActivity()).setTitle(getResources().getString(R.string.post_published_by,postPresenter.getPost().getUser().getNick()));
        optionsMenu.getItem(C.MENU_POSITION_EDIT).setVisible(postPresenter.getPost().canEdit());
        optionsMenu.getItem(C.MENU_POSITION_DELETE).setVisible(postPresenter.getPost().canDelete());
        optionsMenu.getItem(C.MENU_POSITION_REPORT).setVisible(!postPresenter.getPost().isMine());
    }

    /**
     * Closes the loading dialog opened in onAcceptSpinnerDialog, confirms the comment report and
     * shows any medals and points that were earned.
     */
    public void showCommentReportComplete(ArrayList<Medal> medalsWon, Points points) {
        hideLoadDialog();
        final Snackbar bar = Snackbar.make(rootView, R.string.comment_report_complete, Snackbar.LENGTH_LONG);
        TextView snackT = (TextView) bar.getView().findViewById(R.id.snackbar_text); // Directly target the TextView
        snackT.setTextColor(ContextCompat.getColor(rootView.getContext(),R.color.white));// Set the text color of the TextView within the Snackbar
        bar.show();
        ((LTMActivity)getActivity()).getMedalsManager().showMedals(medalsWon,null);
        UIUtils.showPoints(points,(LTMActivity)getActivity());
    }

    public void showCommentDelete(String message) {
        final Snackbar bar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        TextView snackT = (TextView) bar.getView().findViewById(R.id.snackbar_text); // Directly target the TextView
        snackT.setTextColor(ContextCompat.getColor(rootView.getContext(),R.color.white));// Set the text color of the TextView within the Snackbar
        bar.show();
    }

    @Override public void onRefresh() {
        postPresenter.reload();
    }

    /**
     * The comments list is hidden while the spinner runs and shown again when it stops.
     */
    public void setRefreshing(boolean enabled){
        refreshLayout.setRefreshing(enabled);
        if(enabled){
            commentsList.setVisibility(View.GONE);
        }else{
            commentsList.setVisibility(View.VISIBLE);
        }
    }

    public void setLoadingComments(boolean loading){
        ((FullPostAdapter) commentsList.getAdapter()).setLoading(loading);
    }

    public void appendComments(ArrayList<Comment> newComments) {
        ((FullPostAdapter) commentsList.getAdapter()).appendComments(newComments);
    }

    public void appendRelateds() {
        ((FullPostAdapter) commentsList.getAdapter()).appendRelateds();
    }

    @Override public void userSelected(String user) {
        if(!user.isEmpty()){
            // An empty selection leaves both the input and the suggestion list unchanged.
            suggestionsList.setVisibility(View.GONE);
            String[] words = commentInput.getText().toString().split(" ");
            words[words.length-1] = user;
            String text = "";
            for (String word : words) {
                text += word + " ";
            }
            commentInput.setText(text);
            // The cursor is moved to the end in a posted runnable, so it runs after setText and
            // its text watchers have finished.
            commentInput.post(new Runnable() {
                @Override  public void run() {
                    commentInput.setSelection(commentInput.getText().length());
                }
            });
        }
    }

    @Override
    public void showPermissionExplanationDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.permissions_explanation_storage))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After the explanation is accepted, the gallery permission is requested
                        // again through the images presenter.
                        imagesPresenter.askPhotoFromGalleryPermission();
                    }
                }).show();
    }

    @Override
    public void showCameraPermissionExplanationDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.permissions_explanation_camera))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imagesPresenter.askCameraPermission();
                    }
                }).show();
    }

    @Override
    public void loadImage(Uri filePath,boolean isFromCamera) {
        // The presenter keeps the picked file as the comment's attachment, and the photo button
        // shows it as a thumbnail.
        postPresenter.setImage(filePath);
        ImageView commentsPhoto = (ImageView) rootView.findViewById(R.id.photo_comments);
        // 30 dp in pixels: at a density of 2.0 this gives a 60 × 60 px square, center-cropped and
        // never enlarged beyond the source.
        int imageSize = Math.round(30 * AppApplication.getScreenDensity());

        Picasso.with(rootView.getContext())
                .load(filePath)
                .resize(imageSize, imageSize)
                .centerCrop()
                .onlyScaleDown()
                .into(commentsPhoto);
    }

    /**
     * Only resets the button icon; removing the attachment itself is done separately by
     * postPresenter.deleteImages.
     */
    public void clearImage() {
        ((ImageView)rootView.findViewById(R.id.photo_comments)).setImageResource(R.drawable.icon_add_photo);
    }

    @Override
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        imagesPresenter.permissionResult(requestCode,permissions,grantResults);
    }

    @Override public void showPermissionsSnackBar() {
        final Snackbar bar = Snackbar.make(rootView, R.string.permissions_photos_text, Snackbar.LENGTH_LONG);
        TextView snackT = (TextView) bar.getView().findViewById(R.id.snackbar_text); // Directly target the TextView
        snackT.setTextColor(ContextCompat.getColor(rootView.getContext(),R.color.white));// Set the text color of the TextView within the Snackbar
        bar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Opens this app's page in the system settings so the user can grant storage
                    // access; if no activity can handle it, the tap does nothing.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Do nothing for now
                }
            }
        });
        bar.show();
    }

    @Override public void showCameraPermissionsSnackBar() {
        final Snackbar bar = Snackbar.make(rootView, R.string.permissions_camera_text, Snackbar.LENGTH_LONG);
        TextView snackT = (TextView) bar.getView().findViewById(R.id.snackbar_text); // Directly target the TextView
        snackT.setTextColor(ContextCompat.getColor(rootView.getContext(),R.color.white));// Set the text color of the TextView within the Snackbar
        bar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Same settings shortcut as for storage, here for the camera permission.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Do nothing for now
                }
            }
        });
        bar.show();
    }

    public void deleteImages(){
        // Drops the attached photo held by the presenter; called when a draft is discarded on
        // back.
        postPresenter.deleteImages();
    }

    @Override public void showImageError(int message) {
        // The message arrives as a string resource id and is resolved here before display.
        showError(getString(message));
    }

    @Override public void onVoteClick(int id, int optionChoosen) {
        actionsPresenter.voteOptionChoice(postPresenter.getPost(),optionChoosen);
    }

    @Override public void onLikersClick() {
        showLikesList(true);
    }

    @Override public void onSaveClick(int id) {
        // Creating the instance with the activity and post id is the only step taken here to show
        // the save dialog.
        SavePostDialog.newInstance((LTMActivity) getActivity(),postPresenter.getPost().getId());
        AppApplication.logEvent("Post","Save");
    }

    @Override public void onDownloadClick() {
        postPresenter.downloadPost();
    }

    @Override public void onCategoryClick(int id) {
        Intent intent = new Intent(getActivity(),ExplorerActivity.class);
        // The explorer receives the clicked category's id under the "default" extra.
        intent.putExtra("default",id);
        startActivity(intent);
    }

    @Override
    public void goToRelated(int id) {
        AppApplication.logEvent("Post","Go to related");
        Intent intent = new Intent(getActivity(), FullPostActivity.class);
        // A related post opens in a new FullPostActivity instead of replacing this one.
        intent.putExtra("postId", id);
        startActivity(intent);
    }

    /**
     * Showing slides the list in from the right edge of the screen and hides all three menu items;
     * hiding slides it out by its width, marks it GONE when the animation ends and restores the
     * title and items from the post.
     */
    public void showLikesList(boolean show){
        if(show){
            likesList.setVisibility(View.VISIBLE);
            Animation animation = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
            animation.setDuration(500);
            likesList.startAnimation(animation);
            ((LTMActivity)getActivity()).setTitle(getString(R.string.post_likers));
            optionsMenu.getItem(C.MENU_POSITION_EDIT).setVisible(false);
            optionsMenu.getItem(C.MENU_POSITION_DELETE).setVisible(false);
            optionsMenu.getItem(C.MENU_POSITION_REPORT).setVisible(false);
        }else{
            Animation animation = new TranslateAnimation(0, likesList.getWidth(), 0, 0);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) { likesList.setVisibility(View.GONE); }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            likesList.startAnimation(animation);
            ((LTMActivity)getActivity()).setTitle(getString(R.string.post_published_by,postPresenter.getPost().getUser().getNick()));
            optionsMenu.getItem(C.MENU_POSITION_EDIT).setVisible(postPresenter.getPost().canEdit());
            optionsMenu.getItem(C.MENU_POSITION_DELETE).setVisible(postPresenter.getPost().canDelete());
            optionsMenu.getItem(C.MENU_POSITION_REPORT).setVisible(!postPresenter.getPost().isMine());
        }
        // Recorded for both directions so onBackPressed knows whether the overlay is open.
        likesListShown = show;
    }

    @Override
    public void updatePostVoteResults(int id, int voteOption, VoteResults results) {
        Post post = postPresenter.getPost();
        if(post != null && post.getId() == id){
            post.setUserHasVoted(voteOption);
            post.setVotesResults(results);
            ((FullPostAdapter) commentsList.getAdapter()).updatePost(postPresenter.getPost());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void zoomImage(Picture image, String nick){
        zoomedImageShown = true;
        rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.VISIBLE);
        int imageWidth = getResources().getDisplayMetrics().widthPixels;
        ImageView imageV = (ImageView) rootView.findViewById(R.id.zoomed_image);
        Callback imageCallback = new Callback() {
            @Override public void onSuccess() { rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.GONE); }
            @Override public void onError() { rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.GONE); }
        };
        image.fillWithPicasso(imageV,imageWidth,0, EnumSet.noneOf(Picture.Flag.class),imageCallback);

        final View zoomedImageLayout = rootView.findViewById(R.id.zoomed_image_layout);
        zoomedImageLayout.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(imageWidth, 0, 0, 0);
        animation.setDuration(500);
        zoomedImageLayout.startAnimation(animation);
        ((LTMActivity)getActivity()).setTitle(getString(R.string.comment_photo_of,nick));
        optionsMenu.getItem(C.MENU_POSITION_EDIT).setVisible(false);
        optionsMenu.getItem(C.MENU_POSITION_DELETE).setVisible(false);
        optionsMenu.getItem(C.MENU_POSITION_REPORT).setVisible(false);
    }

    @Override
    public void answerComment(Comment comment) {
        if(UserDataSource.isLogged()){
            rootView.findViewById(R.id.answer_to_layout).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.answer_to_user)).setText(comment.getUser().getNick());
            if(!comment.isAnswer()){
                answerToCommentId = comment.getId();
            }else{
                answerToCommentId = comment.getParentId();
            }
            focusCommentEditText();
        }else{
            // Logged-out users get the login chooser instead of the answer banner.
            UIUtils.showLoginChooser((LTMActivity)getActivity());
        }
    }

    @Override
    public void focusCommentEditText() {
        commentInput.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept for later toggling; item visibility is only set here when the presenter
        // already holds a post, otherwise prepareView sets it once the post arrives.
        inflater.inflate(R.menu.post_menu, menu);
        optionsMenu = menu;
        if(postPresenter != null && postPresenter.getPost() != null){
            menu.getItem(C.MENU_POSITION_EDIT).setVisible(postPresenter.getPost().canEdit());
            menu.getItem(C.MENU_POSITION_DELETE).setVisible(postPresenter.getPost().canDelete());
            menu.getItem(C.MENU_POSITION_REPORT).setVisible(!postPresenter.getPost().isMine());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_post_action){
            // Deleting is passed straight to the presenter, with no confirmation dialog in this
            // fragment.
            postPresenter.deletePost();
            return true;
        } else if (item.getItemId() == R.id.report_post_action){
            // Reporting requires a logged-in user; otherwise the login chooser opens and no dialog
            // is shown.
            if(!UserDataSource.isLogged()){
                UIUtils.showLoginChooser((LTMActivity) getActivity());
            }else{
                openPostReportDialog();
            }
            return true;
        } else if(item.getItemId() == R.id.edit_post_action){
            final Intent editIntent = new Intent(getActivity(), EditPostActivity.class);
            // The edit screen receives the id, title and content under the keys "id", "title" and
            // "description".
            editIntent.putExtra("id",postPresenter.getPost().getId());
            editIntent.putExtra("title",postPresenter.getPost().getTitle());
            editIntent.putExtra("description",postPresenter.getPost().getContent());
            // Started from the fragment so the result returns to onActivityResult here, which
            // reloads the post under REQUEST_EDIT_POST.
            startActivityForResult(editIntent,C.REQUEST_EDIT_POST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the loading dialog and confirms the post report; medals and points are shown only
     * while the fragment is still attached to an activity.
     */
    public void showReportComplete(ArrayList<Medal> medalsWon, Points points) {
        hideLoadDialog();
        Snackbar bar = Snackbar.make(rootView, R.string.report_post_complete, Snackbar.LENGTH_LONG);
        TextView snackT = (TextView) bar.getView().findViewById(R.id.snackbar_text); // Directly target the TextView
        snackT.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));// Set the text color of the TextView within the Snackbar
        bar.show();
        if(getActivity() != null){
            ((LTMActivity)getActivity()).getMedalsManager().showMedals(medalsWon,null);
            UIUtils.showPoints(points,((LTMActivity) getActivity()));
        }
    }

    /**
     * Records the deletion in the host's tunnel before finishing the activity.
     */
    public void showDeleteComplete() {
        ((ActionsTunnelActivity) getActivity()).addDeleteToTunnel(false);
        getActivity().finish();
    }

    /**
     * Closes the likers list first; the user's own nick opens the profile tab of MainActivity, and
     * any other nick opens UserActivity for a result that goes to the host activity, not to this
     * fragment's onActivityResult.
     */
    @Override public void onUserClick(String nick) {
        if(getActivity() != null){
            showLikesList(false);
            if (UserDataSource.me(nick)) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                getActivity().startActivity(intent);
            } else {
                final Intent intent = new Intent(getActivity(), UserActivity.class);
                intent.putExtra("nick", nick);
                getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
            }
            AppApplication.logEvent("Post", "Main", "Go to user");
        }
    }

    @Override public void onFollowClick(LTMSimpleUser user) {
        followPresenter.followUser(user, FollowPresenter.ORIG_LIKERS);
    }

    public void setFollowButton(String nick, boolean following) {
        // Updates only the first liker whose nick matches and redraws the list; when no liker
        // matches, nothing changes.
        for(LTMSimpleUser user : ((UsersListAdapter)likesList.getAdapter()).getSimpleUsers()){
            if(user.getNick().equals(nick)){
                user.setFollowing(following);
                likesList.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    private void openPostReportDialog() {
        // Shows the report causes in a spinner; the choice comes back through
        // onAcceptSpinnerDialog under the matching tag.
        SpinnerAuxDialog.newInstance(POST_REPORT_DIALOG_NAME,this.getFragmentManager(),0,R.string.report_post_confirm,R.string.generic_ok,R.array.report_causes,0,this);
    }
    
    private void openCommentReportDialog() {
        SpinnerAuxDialog.newInstance(COMMENT_REPORT_DIALOG_NAME,this.getFragmentManager(),0,R.string.comment_report_confirm2,R.string.generic_ok,R.array.report_causes,0,this);
    }

    /**
     * A finished follow request updates the button state of that user in the likers list.
     */
    @Override public void onFollowComplete(String nick, boolean isFollowing, int origin) {
        setFollowButton(nick, isFollowing);
    }

    public void showToast(int message){
        Toast.makeText(getContext(),getString(message),Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onAcceptSpinnerDialog(String tag, int position) {
        if(POST_REPORT_DIALOG_NAME.equals(tag)){
            showLoadDialog(R.string.report_progress);
            // The spinner position starts at 0 while cause numbers start at 1, so the first cause
            // in the list is reported as 1.
            postPresenter.reportPost(position + 1);
        }
        if(COMMENT_REPORT_DIALOG_NAME.equals(tag)){
            showLoadDialog(R.string.report_progress);
            // Uses the comment id saved by longPressComment, since the dialog only reports its tag
            // and the chosen position.
            postPresenter.reportComment(commentToReport,position + 1);
        }
        // Returns true for every tag, including ones that match neither report dialog.
        return true;
    }
}
