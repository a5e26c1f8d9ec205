/*
 * Runs a filter-driven post explorer: it tracks the filters the user has chosen, asks
 * NavigateParser for pages of posts, and hands the filter panel and posts to the fragment.
 * reload() resets all state and builds the first panel from the database, moving single-option
 * filters into a synthetic "others" filter whose option values index filterNames. Filter clicks
 * change selectedFilters, clear the list and start a fresh request, while listScroll asks for
 * further pages and passes the ids already loaded. onLoadPostsSuccess drops posts of unknown type,
 * rebuilds the "others" group from the returned filters, and either replaces or appends posts
 * depending on firstLoad. The loading flag makes scroll and filter clicks return early while a
 * request is outstanding.
 */
package net.norderio.androidapps.ui.presenters;

import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.content.NavigateParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Filter;
import net.norderio.androidapps.definition.FilterOption;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;
import net.norderio.androidapps.utils.UIUtils;

public class ExplorerPresenter extends LTMPresenter implements NavigateParser.NavigationPostsListener {
    private ExplorerFragment fragment;

    /**
     * loading is true while a parser request is outstanding; endReached becomes true when a page
     * comes back empty after type filtering, which stops scroll paging until a filter click or
     * reload clears it.
     */
    private boolean loading = false, endReached = false;

    private ArrayList<Post> posts;
    private ArrayList<PostType> postTypes;

    /**
     * Maps a filter name to its selected option value; "others" choices are stored under the real
     * filter name with value 1, and sub-filters are keyed "sub" plus the parent name.
     */
    private HashMap<String, Integer> selectedFilters;
    /**
     * Maps an option's position in the "others" group to the real filter name; it is rebuilt on
     * every reload and every successful load.
     */
    private SparseArray<String> filterNames;
    /**
     * true means the next successful load replaces the list through setData; false means it
     * appends, and goBack also reads it.
     */
    private boolean firstLoad;

    public ExplorerPresenter(ExplorerFragment fragment) {
        this.fragment = fragment;
        // Read once here; onLoadPostsSuccess discards any post whose type id is not in this list.
        postTypes = DbHelper.readPostTypes(fragment.getContext(), false);
    }

    @Override
    public void reload() {
        // Cancelled first so that a request still running does not deliver into the lists being
        // reset below.
        cancelParser();

        loading = false;
        firstLoad = true;
        endReached = false;
        posts = new ArrayList<>();
        selectedFilters = new HashMap<>();

        ArrayList<Filter> filters = DbHelper.readFilters(fragment.getContext());
        Filter others = new Filter();
        others.setName("others");

        filterNames = new SparseArray<>();
        int i = 0;
        Iterator<Filter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            Filter filter = iterator.next();
            // Example: filters with option counts [3, 1, 1] leave only the first in filters, add
            // options 0 and 1 to "others", and set filterNames to {0: second name, 1: third name}.
            if (filter.getOptions().size() == 1) {
                FilterOption option = new FilterOption();
                option.setDescription(filter.getDescription());
                option.setValue(i);
                others.getOptions().add(option);

                filterNames.put(i, filter.getName());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                iterator.remove();
                i++;
            }
        }

        fragment.setData(filters, others, new ArrayList<Post>());
    }

    public void onStop() {
        cancelParser();
    }

    public void listScroll(int visibleItemCount, int totalItemCount, int firstVisibleItem) {
        if (loading || endReached) return;
        // Fires near the bottom of the list; with 10 visible, first visible 35, total 50 and
        // SCROLL_LIMIT 5, 45 >= 45 starts a request.
        if ((visibleItemCount + firstVisibleItem) >= (totalItemCount - UIUtils.SCROLL_LIMIT)) {
            String filters = getFilterParam();
            // With no filter selected there is nothing to page, so the initial panel never loads
            // posts on scroll.
            if (filters == null || filters.isEmpty()) return;

            loading = true;
            // getPostIds gives the comma-joined ids already loaded, or null if none are loaded.
            parser = new NavigateParser(this, getPostIds(), filters);
            parser.execute();
        }
    }

    /**
     * After results have loaded (firstLoad false), back returns to the initial filter panel and
     * consumes the event; otherwise it returns false so the caller handles back.
     */
    public boolean goBack() {
        if (!firstLoad) {
            reload();
            return true;
        }

        return false;
    }

    public void onFilterClick(String filterName, int selectedValue) {
        if (loading) return;

        fragment.showFilters(false);
        fragment.showLoading(true);

        // An "others" option carries its index, so it is resolved through filterNames and stored
        // with value 1.
        if (filterName.equals("others")) {
            selectedFilters.put(filterNames.get(selectedValue), 1);
        } else {
            // Choosing a value for a filter also drops any "sub" entry stored for that filter.
            selectedFilters.put(filterName, selectedValue);
            //Quito el subfiltro de este filtro si lo habia
            if (selectedFilters.containsKey("sub" + filterName)) {
                selectedFilters.remove("sub" + filterName);
            }
        }

        posts.clear();
        endReached = false;
        // The first page passes an empty id string instead of null.
        parser = new NavigateParser(this, "", getFilterParam());
        parser.execute();
        loading = true;
        firstLoad = true;
        AppApplication.logScreen("Navigator/" + getFilterParam());
    }

    public void onSelectedFilterClick(String filterName, int selectedValue) {
        if (loading) return;

        if (filterName.equals("others")) {
            selectedFilters.remove(filterNames.get(selectedValue));
        } else {
            selectedFilters.remove(filterName);
            //Quito el subfiltro de este filtro si lo habia
            if (selectedFilters.containsKey("sub" + filterName)) {
                selectedFilters.remove("sub" + filterName);
            }
        }

        // Removing the last selected filter falls back to the initial panel through reload.
        if (selectedFilters.isEmpty()) {
            reload();
        } else {
            fragment.showFilters(false);
            fragment.showLoading(true);

            posts.clear();
            endReached = false;
            parser = new NavigateParser(this, "", getFilterParam());
            parser.execute();
            loading = true;
            firstLoad = true;
        }
    }

    @Override
    public void onLoadPostsSuccess(ArrayList<Post> posts, ArrayList<Filter> filters) {
        //Borro posts sin tipo
        Iterator<Post> iterator = posts.iterator();
        while (iterator.hasNext()) {
            Post post = iterator.next();
            boolean remove = true;
            for (PostType postType : postTypes) {
                if (post.getTypeID() != postType.getId()) continue;

                remove = false;
                break;
            }
            if (remove) iterator.remove();
        }

        // Judged after untyped posts are removed, so a page holding only unknown types also ends
        // paging.
        endReached = posts.isEmpty();
        // The parameter shadows the field; this.posts collects every page so searchPost and
        // getPostIds see all of them.
        this.posts.addAll(posts);

        //Fake filter de tematicas
        Filter topics = new Filter();
        topics.setName("others");
        filterNames = new SparseArray<>();

        int i = 0;
        Iterator<Filter> filterIterator = filters.iterator();
        while (filterIterator.hasNext()) {
            Filter filter = filterIterator.next();
            // A single-option filter whose description equals that option's description becomes an
            // "others" entry, marked selected when it is already in selectedFilters.
            if (filter.getOptions().size() == 1 && filter.getDescription().equals(filter.getOptions().get(0).getDescription())) {
                FilterOption option = new FilterOption();
                option.setDescription(filter.getDescription());
                option.setValue(i);
                if (selectedFilters.containsKey(filter.getName()))
                    option.setSelected(true);

                topics.getOptions().add(option);

                filterNames.put(i, filter.getName());
                filterIterator.remove();
                i++;
            } else if (filter.getOptions().size() == 1 && !selectedFilters.containsKey(filter.getName())) {
                filterIterator.remove();
            } else if (selectedFilters.containsKey(filter.getName())) {
                for (FilterOption option : filter.getOptions()) {
                    // The stored Integer is unboxed for the comparison, so the option whose value
                    // equals the stored choice is marked.
                    if (selectedFilters.get(filter.getName()) == option.getValue())
                        option.setSelected(true);
                }
            }
        }

        if (firstLoad) {
            firstLoad = false;
            // The fragment gets only the page just received, which on a first load is the whole
            // list.
            fragment.setData(filters, topics, posts);
        } else {
            fragment.appendPosts(posts);
        }

        loading = false;
        fragment.showLoading(false);
        parser = null;
    }

    @Override
    public void onLoadPostsError(String error) {
        // Posts and firstLoad stay unchanged; clearing loading lets a later scroll or filter click
        // start a new request.
        loading = false;
        fragment.showLoading(false);
        fragment.showError(error);
        parser = null;
    }

    /**
     * Linear search by id over all loaded posts; returns null before the first reload or when no
     * post matches.
     */
    public Post searchPost(int post) {
        if (posts == null) return null;

        for (Post p : posts)
            if (p.getId() == post) return p;

        return null;
    }

    /**
     * Example: posts with ids 4, 7 and 9 give "4,7,9"; an empty or null list gives null.
     */
    private String getPostIds() {
        String ids = null;
        if (this.posts != null && !this.posts.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < this.posts.size(); i++) {
                builder.append(this.posts.get(i).getId());
                if (i < this.posts.size() - 1)
                    builder.append(",");
            }
            ids = builder.toString();
        }

        return ids;
    }

    /**
     * Example: {cat=2, subcat=5} gives "cat:2,subcat:5" in HashMap iteration order; an empty or
     * null map gives null.
     */
    private String getFilterParam() {
        String filters = null;
        if (selectedFilters != null && !selectedFilters.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<String, Integer>> iterator = selectedFilters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                builder.append(entry.getKey());
                builder.append(":");
                builder.append(entry.getValue());
                if (iterator.hasNext())
                    builder.append(",");
            }
            filters = builder.toString();
        }

        return filters;
    }

    public void onPostClick(int postId, boolean goToComments) {
        // Skipped when the fragment has no activity, since every Intent here needs it as context.
        if (fragment.getActivity() == null) return;

        Intent intent = new Intent(fragment.getActivity(), FullPostActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("goToComments", goToComments);
        fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
        AppApplication.logEvent("List", "Go to post");
    }

    public void onUserClick(String nick) {
        if (fragment.getActivity() == null) return;

        // The signed-in user's own nick opens the profile tab of MainActivity, started without a
        // result; any other nick opens UserActivity for a result.
        if (UserDataSource.me(nick)) {
            Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
            intent.putExtra("tab", MainPagerAdapter.FRAGMENT_PROFILE);
            fragment.startActivity(intent);
        } else {
            Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
            intent.putExtra("nick", nick);
            fragment.getActivity().startActivityForResult(intent, C.REQUEST_DONE_ACTIONS);
        }
        AppApplication.logEvent("List", "Go to user");
    }
}
