/*
 * Pages through a user's posts for a profile tab: reload starts at page 1, listScroll asks for the
 * next page when the list nears its bottom, and the parser reports back through onLoadComplete or
 * onLoadError. The loading and reachedEnd flags gate listScroll, so only one page is requested at
 * a time and none after an empty page. Results are filtered to the post types stored locally and
 * appended to the fragment. On the viewer's own profile they are also pushed to Firebase App
 * Indexing. The first page also refreshes the counters on the parent ProfileFragment's ProfileBar.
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
import net.norderio.androidapps.data.net.user.ProfilePostsParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.ProfilePostsFragment;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

public class ProfilePostsPresenter extends LTMPresenter implements ProfilePostsParser.ProfilePostsListener {

    private int page;
    private boolean loading = false, reachedEnd = false;
    private ProfilePostsFragment fragment;
    private String nick;
    /**
     * Every post kept from all pages loaded since the last reload; reload replaces it with a new
     * empty list.
     */
    private ArrayList<Post> posts;
    /**
     * Known post types, read once at construction; posts whose type ID matches none of them are
     * dropped from each page.
     */
    private ArrayList<PostType> postTypes;

    public ProfilePostsPresenter(ProfilePostsFragment fragment, String nick){
        this.fragment = fragment;
        this.nick = nick;
        postTypes = DbHelper.readPostTypes(fragment.getContext(), false);
    }


    @Override
    public void reload(){
        // A reload asked for while a page is loading is ignored, so the two never overlap.
        if(!loading){
            reachedEnd = false;
            page = 1;
            posts = new ArrayList<>();
            loadPage();
        }
    }


    private void loadPage(){
        loading = true;
        fragment.setLoading(true);

        cancelParser();
        parser = new ProfilePostsParser(this, nick, page);
        parser.execute();
    }

    @Override
    public void onLoadComplete(ArrayList<Post> posts, LTMUser userInfo) {
        // Removing through the iterator lets posts be dropped while walking the list; with known
        // type IDs 1 and 3, posts of types 1, 2 and 3 leave only the first and third.
        for(Iterator<Post> iterator = posts.iterator(); iterator.hasNext();){
            Post post = iterator.next();
            boolean remove = true;
            for (PostType type : postTypes) {
                if (post.getTypeID() == type.getId()) {
                    remove = false;
                    break;
                }
            }

            if (remove)
                iterator.remove();
        }

        // The first page carries the user's totals and replaces whatever the fragment showed
        // before.
        if(page == 1){

            ProfileBar profileBar = ((ProfileFragment)fragment.getParentFragment()).getProfileBar();
            profileBar.setNumPosts(userInfo.getNumberPosts());
            profileBar.setNumFollowers(userInfo.getNumberFollowers());
            profileBar.setNumFollowing(userInfo.getNumberFollowing());
            profileBar.setNumMedals(userInfo.getNumberMedals());

            fragment.clearPosts();
        }



        // Emptiness is tested after filtering, so a page whose posts all have unknown types also
        // ends paging until the next reload.
        reachedEnd = posts.isEmpty();
        if(!reachedEnd){
            this.posts.addAll(posts);
            fragment.appendPosts(posts);

            // App Indexing API
            if(UserDataSource.me(nick)) {
                // Runs only on the viewer's own profile: each post of this page becomes a digital
                // document with its title, content and URL, all sent in one update whose outcome
                // is only logged.
                ArrayList<Indexable> links = new ArrayList<>();

                for (Post post : posts) {
                    Indexable messageToIndex = Indexables.digitalDocumentBuilder()
                            .setName(post.getTitle())
                            .setText(post.getContent())
                            .setUrl(post.getUrl())
                            .build();

                    links.add(messageToIndex);
                }

                Indexable[] array = new Indexable[links.size()];
                links.toArray(array);
                Task<Void> task = FirebaseAppIndex.getInstance().update(array);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        RC.log(Log.INFO, "App Indexing API: Successfully added user's posts to index");
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        RC.log(Log.ERROR, "App Indexing API: Failed to add user's posts to index");
                    }
                });
            }
        }


        loading = false;
        fragment.setLoading(false);
        // The empty-data text appears only when the first page has nothing left after filtering.
        if(page == 1 && posts.isEmpty())
            fragment.showEmptyDataText();

        parser = null;
    }

    @Override
    public void onLoadError(String errorMessage) {
        // Takes back listScroll's increment so the next scroll retries the failed page; a failed
        // reload leaves page at 0, and the next scroll then asks for page 1.
        page--;
        loading = false;
        fragment.showError(errorMessage);

        parser = null;
    }

    public void listScroll(int visibleItemCount, int totalItemCount, int pastVisibleItems){
        if(!loading && !reachedEnd){
            // With 10 rows visible, 35 scrolled past and 50 loaded, 45 is compared with 50 minus
            // SCROLL_LIMIT, so the next page is fetched once SCROLL_LIMIT is 5 or more.
            if((visibleItemCount + pastVisibleItems) >= (totalItemCount - UIUtils.SCROLL_LIMIT)){
                page++;
                loadPage();
            }
        }
    }

    public void onClick(int id) {
        Intent i = new Intent(fragment.getActivity(), FullPostActivity.class);
        i.putExtra("postId", id);
        fragment.getActivity().startActivityForResult(i, C.REQUEST_DONE_ACTIONS);

        // The analytics category is Profile on the viewer's own profile and User on anyone else's.
        AppApplication.logEvent(UserDataSource.me(nick) ? "Profile" : "User", "Publications", "Go to post");
    }
}
