/*
 * Runs a paged search for a fragment. Setting a query saves it, cancels any pending request and
 * asks SearchParser for the first page, sending the ids of posts already held. listScroll requests
 * each later page as the list nears its end, again sending the held ids. Results are filtered to
 * the post types read at construction, added to the held list, and handed to the fragment as a
 * first result set, an empty state or extra posts. The loading and endReached flags allow one
 * scroll-driven request at a time and stop paging after an empty page.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.SearchParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.fragments.SearchFragment;
import net.norderio.androidapps.utils.UIUtils;

public class SearchPresenter implements SearchParser.SearchListener {

    private final SearchFragment fragment;

    private ArrayList<Post> posts;
    private String query;
    /**
     * True until the first response for the current query arrives. It decides whether results
     * replace the fragment's content or are appended.
     */
    private boolean initialLoad;
    private boolean loading = false;
    private boolean endReached = false;
    private SearchParser parser;

    /**
     * Read once in the constructor, so the type filter in onSearchComplete uses the types stored
     * at that moment.
     */
    private ArrayList<PostType> postTypes;

    public SearchPresenter(SearchFragment fragment) {
        this.fragment = fragment;

        this.postTypes = DbHelper.readPostTypes(fragment.getContext(), false);
    }

    public void setQuery(String query) {
        this.query = query;
        // The query is saved before the search starts, so it is stored even if the request later
        // fails.
        saveSearchQuery();
        startNewSearch();
    }

    public String getQuery() {
        return query;
    }

    /**
     * The post list is emptied before the request, so the first page is sent an empty id list. A
     * request still pending for the previous query is cancelled, so its results never arrive.
     */
    private void startNewSearch() {
        if (parser != null) parser.cancel(true);
        loading = true;
        endReached = false;
        initialLoad = true;
        posts = new ArrayList<>();
        requestPosts();
    }

    private void requestPosts() {
        // The mode is always SEARCH_ALL; between pages only the list of ids already held changes.
        parser = new SearchParser(this, query, buildPostIdsParam(), SearchParser.SEARCH_ALL);
        parser.execute();
    }

    @Override
    public void onSearchComplete(ArrayList<Post> postResults, ArrayList<LTMSimpleUser> userResults) {
        // Removes every post whose type id matches none of the known post types. For example, with
        // known ids 1 and 3, a post of type 2 is dropped. Removal goes through the iterator so the
        // list can change while it is walked.
        Iterator<Post> it = postResults.iterator();
        while (it.hasNext()) {
            Post p = it.next();
            boolean found = false;
            for (PostType t : postTypes) {
                if (p.getTypeID() == t.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                it.remove();
            }
        }

        loading = false;
        // This is judged after filtering, so a page whose posts were all removed also ends paging.
        endReached = postResults.isEmpty();
        posts.addAll(postResults);
        // On the first response the empty state is shown only when both lists are empty; 0 posts
        // with 2 users still goes to loadResults. On later pages only posts are passed on and user
        // results are ignored.
        if (initialLoad && userResults.isEmpty() && postResults.isEmpty()) {
            fragment.showEmpty();
        } else if (initialLoad) {
            fragment.loadResults(postResults, userResults);
        } else {
            if (!postResults.isEmpty()) {
                fragment.appendPosts(postResults);
            }
        }

        initialLoad = false;
    }

    @Override
    public void onSearchError(String error) {
        // Clearing loading lets the next scroll retry. initialLoad is left unchanged, so after a
        // failed first page the retry is still treated as the first.
        loading = false;
        fragment.showError(error);
    }

    private void saveSearchQuery() {
        DbHelper.saveSearch(query, AppApplication.getInstance());
    }

    public void listScroll(int visibleItemCount, int totalItemCount, int firstVisibleItem) {
        // Fires when the end of the visible rows comes within SCROLL_LIMIT of the last item. For
        // example, with 20 items, first visible 12 and 6 visible, 18 is compared with 20 minus
        // SCROLL_LIMIT.
        if (!loading && !endReached
                && totalItemCount - UIUtils.SCROLL_LIMIT <= firstVisibleItem + visibleItemCount) {
            loading = true;
            requestPosts();
        }
    }

    /**
     * Linear scan over the posts held for the current query. Returns null before any search or
     * when the id is not held.
     */
    public Post searchPost(int postId) {
        if (posts == null || posts.isEmpty()) {
            return null;
        }
        for (Post p : posts) {
            if (p.getId() == postId) {
                return p;
            }
        }
        return null;
    }

    public void goToUser(String nick) {
        if (fragment.getActivity() == null) {
            return;
        }

        // The user's own nick opens the profile tab of MainActivity with no result expected. Other
        // users open UserActivity through the host activity, so REQUEST_DONE_ACTIONS comes back to
        // the activity's onActivityResult.
        if (UserDataSource.me(nick)) {
            Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
            intent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
            fragment.startActivity(intent);
        } else {
            Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
            intent.putExtra("nick", nick);
            fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
        }
    }

    public void goToPost(int postId, boolean goToComments) {
        if (fragment.getActivity() == null) {
            return;
        }

        Intent intent = new Intent(fragment.getActivity(), FullPostActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("goToComments", goToComments);
        fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
    }

    /**
     * Joins held post ids with commas, so ids 4 and 9 give "4,9". With no posts the result stays
     * empty.
     */
    private String buildPostIdsParam() {
        String ids = "";
        if (posts != null && posts.size() != 0) {
            for (Post p : posts) {
                ids += p.getId() + ",";
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
        }
        return ids;
    }
}
