/*
 * Presents a paged list of posts, featured or timeline, in a ListFragment, along with a card of
 * suggested friends. reload and listScroll both lead into loadPosts, which either replays posts
 * preloaded by AppApplication or starts a GetPostsParser that carries the ids already shown;
 * results come back in onLoadingPostsSuccess or onLoadingPostsError. The loading flag keeps each
 * presenter to one page request at a time, and noMorePosts stops paging after an empty page.
 * clearOnLoad delays clearing the fragment until the first page of a reload arrives. Suggested
 * friends are kept in static lists shared by every instance, so they outlive any single presenter.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.content.GetPostsParser;
import net.norderio.androidapps.data.net.user.SuggestedFriendsParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.fragments.ListFragment;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

public class ListPresenter extends LTMPresenter implements GetPostsParser.GetPostsListener, SuggestedFriendsParser.SuggestedFriendsListener, FollowPresenter.FollowListener {

    private ListFragment fragment;
    private boolean loading = false;
    private boolean noMorePosts = false;
    /**
     * -1 means no list type has been chosen yet; onResume turns it into C.LIST_FEATURED.
     */
    private int type = -1;
    /**
     * Holds every post accepted so far, in display order; their ids are sent with each page
     * request so the server can continue after them.
     */
    private ArrayList<Post> posts;
    /**
     * Set by reload so the old rows stay on screen until the new first page replaces them.
     */
    private boolean clearOnLoad = false;
    private boolean onlyFriends = false;

    /**
     * Post types known locally, read once at construction; arriving posts of any other type are
     * dropped.
     */
    private ArrayList<PostType> postTypes;

    public ListPresenter(ListFragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
        postTypes = DbHelper.readPostTypes(fragment.getContext(), false);
    }

    public void onResume() {
        if (type == -1) {
            type = C.LIST_FEATURED;
        }

        // A first visit or an empty list starts a fresh load; otherwise the fragment is rebuilt
        // from the cached posts, which restores the rows when the view has been recreated.
        if (!loading && (posts == null || posts.size() == 0)) {
            reload();
        } else {
            fragment.clearPosts();
            fragment.appendPosts(posts);
        }

        // Suggestions are requested only for a logged-in user on featured or timeline, and only
        // when no request is already in flight; both listener callbacks null the parser again, so
        // each later resume asks anew.
        if (UserDataSource.isLogged() && (type == C.LIST_FEATURED || type == C.LIST_TIMELINE)
                && suggestedFriendsParser == null) {
            //Suggested friends for descoverFriends view
            suggestedFriendsParser = new SuggestedFriendsParser(this, "", null);
            suggestedFriendsParser.execute();
        }
    }

    /**
     * Joins the ids of the loaded posts with commas, e.g. ids 5 and 9 give "5,9". With no posts it
     * returns null, and a reload relies on that to request the first page.
     */
    private String getPostIdsParam() {
        String ids = null;
        if (posts != null && posts.size() > 0) {
            StringBuilder pids = new StringBuilder();
            for (Post p : posts) {
                pids.append(p.getId());
                pids.append(",");
            }
            pids.deleteCharAt(pids.length() - 1); //remove last ","
            ids = pids.toString();
        }
        return ids;
    }

    @Override
    public void reload() {
        // Ignored while a page is loading. The list is emptied at once, but the fragment keeps its
        // rows until onLoadingPostsSuccess sees clearOnLoad.
        if (!loading) {
            posts = new ArrayList<>();
            clearOnLoad = true;
            noMorePosts = false;
            loadPosts();
        }
    }

    private void loadPosts() {
        // loading is set before any request so that listScroll and reload stop calling in; either
        // listener callback clears it.
        loading = true;
        fragment.setRefreshing(true);

        //get posts
        if (type == C.LIST_FEATURED) {
            // Preloaded posts go through the success callback synchronously and are cleared
            // afterwards, so they are shown only once. By the time of the clear, addAll has
            // already put them into posts.
            if (AppApplication.getInitPosts() != null && AppApplication.getInitPosts().size() > 0) {
                //Show AppApplication.getInitPosts posts
                onLoadingPostsSuccess(AppApplication.getInitPosts());
                AppApplication.getInitPosts().clear();
            } else {
                parser = new GetPostsParser(this, "featured", getPostIdsParam(), onlyFriends);
                parser.execute();
            }
        } else if (type == C.LIST_TIMELINE) {
            parser = new GetPostsParser(this, "timeline", getPostIdsParam(), onlyFriends);
            parser.execute();
        }
    }

    /**
     * Linear scan by id over the loaded posts; returns null when nothing is loaded or no post
     * matches.
     */
    public Post searchPost(long id) {
        if (posts != null) {
            for (Post post : posts) {
                if (post.getId() == id) {
                    return post;
                }
            }
        }
        return null;
    }

    public void listScroll(int visibleItemCount, int totalItemCount, int firstVisibleItem) {
        // Loads the next page when the last visible row is within UIUtils.SCROLL_LIMIT rows of the
        // end. For example, 10 visible rows starting at row 35 of 48 give 45, which triggers a
        // load once 48 minus the limit is 45 or less. Skipped while loading or after an empty
        // page.
        if (!loading && !noMorePosts && visibleItemCount + firstVisibleItem >= totalItemCount - UIUtils.SCROLL_LIMIT) {
            loadPosts();
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The signed-in user's own nick opens MainActivity on the profile tab; any other nick opens
     * UserActivity for a result with C.REQUEST_DONE_ACTIONS. Nothing happens when the fragment has
     * no activity.
     */
    public void onUserClick(String userNick) {
        if (fragment.getActivity() != null) {
            Intent goToUser;
            if (UserDataSource.me(userNick)) {
                goToUser = new Intent(fragment.getActivity(), MainActivity.class);
                goToUser.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
                fragment.startActivity(goToUser);
            } else {
                goToUser = new Intent(fragment.getActivity(), UserActivity.class);
                goToUser.putExtra("nick", userNick);
                fragment.getActivity().startActivityForResult(goToUser, C.REQUEST_DONE_ACTIONS);
            }
            AppApplication.logEvent("List", "Go to user");
        }
    }

    @Override
    public void onLoadingPostsSuccess(ArrayList<Post> posts) {
        //Filter out posts whose type is not in the known post types

        Iterator<Post> itrPost = posts.iterator();
        Post post;
        PostType postType;
        // Filters the received list in place with Iterator.remove, which avoids a
        // ConcurrentModificationException. For example, with known type ids 1 and 2, posts of
        // types 1, 3 and 2 keep the first and the last.
        while (itrPost.hasNext()) {
            post = itrPost.next();

            boolean typeRemove = true;
            for (Iterator<PostType> itrPostType = postTypes.iterator(); itrPostType.hasNext(); ) {
                postType = itrPostType.next();
                if (post.getTypeID() == postType.getId()) {
                    typeRemove = false;
                    break;
                }
            }

            if (typeRemove) {
                itrPost.remove();
            }
        }

        // This is the first page after a reload, so the old rows are removed only now.
        if (clearOnLoad) {
            fragment.clearPosts();
            clearOnLoad = false;
        }
        // A page that is empty after filtering ends paging, even when the server sent only posts
        // of unknown types.
        noMorePosts = posts.isEmpty();

        loading = false;
        fragment.setRefreshing(false);

        // An error with an empty message appears only when nothing is loaded at all; an empty
        // later page just ends paging quietly.
        if (this.posts.isEmpty() && posts.isEmpty()) {
            fragment.showError("");
        } else if (!posts.isEmpty()) {
            this.posts.addAll(posts);
            fragment.appendPosts(posts);

            //Update Firebase App Indexing with the user's posts
            ArrayList<Indexable> userPosts = new ArrayList<>();
            for (int i = 0; i < posts.size(); i++) {
                // Only posts whose author nick is the signed-in user's are indexed;
                // LoginPresenter.logOut removes every index entry again.
                if (UserDataSource.me(posts.get(i).getUser().getNick())) {
                    // Set the title, URL, and description for the post.
                    Indexable postToIndex = Indexables.digitalDocumentBuilder()
                            .setName(posts.get(i).getTitle())
                            .setText(posts.get(i).getContent())
                            .setUrl(posts.get(i).getUrl())
                            .build();
                    userPosts.add(postToIndex);
                }
            }
            if (!userPosts.isEmpty()) {
                // update takes an Indexable array, so the list is copied into one of exactly the
                // right size; the outcome is only logged.
                Indexable[] userPostsArr = new Indexable[userPosts.size()];
                userPosts.toArray(userPostsArr);
                Task<Void> task = FirebaseAppIndex.getInstance().update(userPostsArr);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        RC.log(Log.INFO, "App Indexing API: Successfully added user's posts to index");
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        RC.log(Log.ERROR, "App Indexing API: Failed to add user's posts to index, " + e.getMessage());
                    }
                });
            }
        }

        // Clearing parser marks that no page request is held.
        parser = null;
    }

    @Override
    public void onLoadingPostsError(String error) {
        // Resetting loading lets a later scroll or reload try again; posts and noMorePosts are
        // unchanged, so a retry continues from the same ids.
        loading = false;
        fragment.showError(error);
        parser = null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setOnlyFriends(boolean onlyFriends, boolean reload) {
        // The running request is cancelled and loading is forced off, so reload is not blocked by
        // its own guard. With reload false, the new filter applies to the next load.
        this.onlyFriends = onlyFriends;
        cancelParser();
        loading = false;
        if(reload) {
            reload();
        }
    }

    //####################################################################################
    // DiscoverFriends Card
    //####################################################################################

    private SuggestedFriendsParser suggestedFriendsParser;
    /**
     * Static, so these lists are shared by all instances for the life of the process;
     * suggestedFriendIds gains the ids of every non-empty result.
     */
    private static ArrayList<String> suggestedFriendIds = new ArrayList<>();
    private static ArrayList<LTMUser> suggestedFriends = new ArrayList<>();

    @Override
    public void onLoadSuggestedFriendsComplete(ArrayList<LTMUser> users) {
        suggestedFriendsParser = null;
        if (!users.isEmpty()) {
            for (LTMUser user : users) {
                suggestedFriendIds.add(user.getId());
            }
            suggestedFriends.clear();
            suggestedFriends.addAll(users);
            fragment.setSuggestedFriends(users);
        }
        fragment.setSuggestedFriends(suggestedFriends);
    }

    @Override
    public void onLoadSuggestedFriendsError(String error) {
        suggestedFriendsParser = null;
        RC.log(Log.ERROR, error);
    }

    @Override
    public void onFollowComplete(String nick, boolean following, int origin) {
        boolean updateSuggestedFriends = false;
        for (LTMUser user : suggestedFriends) {
            if (user.getNick().equals(nick)) {
                user.setFollowing(following);
                updateSuggestedFriends = true;
            }
        }

        if (updateSuggestedFriends) {
            fragment.setSuggestedFriends(suggestedFriends);
        }
    }
}
