/*
 * Shows search results as a users section followed by a posts section, each under its own title
 * row, on top of AbstractListAdapter, which holds the posts list and handles the rows it is given.
 * getItemViewType lays out the rows: 21 for the users title, 20 for user rows and 22 for the posts
 * title. Every later row goes to the superclass, and getPostRealPosition maps such a row back to a
 * post index. At most five users show until the title's see-more link sets showAllUsers, and
 * setData clears that flag again.
 */
package net.norderio.androidapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.ui.view_holders.SimpleUserViewHolder;

public class SearchListAdapter extends AbstractListAdapter {

    /**
     * Unlike posts, setData keeps the caller's users list itself rather than copying it.
     */
    private ArrayList<LTMSimpleUser> users = new ArrayList<>();
    private boolean showAllUsers;

    private UsersListAdapter.UsersListListener userClickListener;

    public SearchListAdapter(Context context, AbstractListAdapter.AbstractListAdapterListener listener, UsersListAdapter.UsersListListener userClickListener) {
        super(context, listener);
        this.userClickListener = userClickListener;
    }

    public void setData(ArrayList<LTMSimpleUser> users, ArrayList<Post> posts) {
        this.users = users;
        this.showAllUsers = false;
        this.posts.clear();
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == 21) {
            View v = inflater.inflate(R.layout.adapter_search_title, viewGroup, false);
            // Whether the see-more link appears is fixed here from the user count when the holder
            // is created, not when it is rendered.
            viewHolder = new TitleViewHolder(v, "users", users.size()>5);
        } else if (viewType == 22) {
            View v = inflater.inflate(R.layout.adapter_search_title, viewGroup, false);
            viewHolder = new TitleViewHolder(v, "posts", false);
        } else if (viewType == 20){
            View v;
                v = inflater.inflate(R.layout.adapter_user_contact, viewGroup, false);
                viewHolder = new SimpleUserViewHolder(v, userClickListener);
        } else {
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The superclass gets every row first; title and user rows are then filled here.
        super.onBindViewHolder(viewHolder, i);
        if(viewHolder instanceof TitleViewHolder) {
            ((TitleViewHolder) viewHolder).render();
        }
        // User rows start at position 1, right after the users title, so getUserIndex subtracts
        // one.
        if(viewHolder instanceof SimpleUserViewHolder) {
            ((SimpleUserViewHolder) viewHolder).render(users.get(getUserIndex(i)));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 8 users and 3 posts, not expanded: position 0 is the users title, positions
        // 1 to 5 are users, 6 is the posts title and 7 to 9 are posts. Without users, the posts
        // title sits at position 0.
        if (position == 0 && !users.isEmpty()) {
            return 21;
        }
        if (!users.isEmpty() && position <= getDisplayedUserCount()) {
            return 20;
        }
        if (!posts.isEmpty() &&
            ((!users.isEmpty() && position == getDisplayedUserCount() + 1) ||
             (users.isEmpty() && position == 0))) {
            return 22;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected int getPostRealPosition(int position) {
        // Subtracts the rows above the posts: the users title, the shown users and the posts
        // title. With 5 shown users, position 7 maps to 7 - 5 - 2 = 0. Without users only the
        // posts title is above, so position 1 maps to 0.
        return !users.isEmpty() ? position - getDisplayedUserCount() - 2 : position - 1;
    }

    private int getUserIndex(int position) {
        return position - 1;
    }

    // At most five users are shown until "see more" is tapped
    private int getDisplayedUserCount() {
        // For example, 8 users give 5 until expanded and 8 afterwards, while 4 users give 4 either
        // way.
        return showAllUsers || users.size() <= 5 ? users.size() : 5;
    }

    @Override
    public int getItemCount()
    {
        // Each non-empty section adds one title row. For 8 unexpanded users and 3 posts this gives
        // 5 + 3 + 2 = 10.
        int itemCount = getDisplayedUserCount() + posts.size();
        if (!posts.isEmpty())
            itemCount++;
        if (!users.isEmpty())
            itemCount++;

        return itemCount;
    }

    @Override
    public long getItemId(int position){
        // Rows before the first post get id -1. The first post sits after the two titles and the
        // shown users, or at position 1 when no users are shown. With 5 shown users, positions 0
        // to 6 return -1.
        int index = getDisplayedUserCount() != 0 ? getDisplayedUserCount() + 2 : 1;
        return position < index ? -1 : posts.get(getPostRealPosition(position)).getId();
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        String title;
        boolean showSeeMore;

        public TitleViewHolder(View itemView, String title, boolean showSeeMore) {
            super(itemView);
            this.title = title;
            this.showSeeMore = showSeeMore;
        }

        public void render(){
            // The title string picks the section. A see-more tap shows every user and redraws the
            // whole list, which shifts the posts title and every post down.
            switch (title) {
                case "users":
                    ((TextView)itemView.findViewById(R.id.results_title)).setText(itemView.getResources().getString(R.string.generic_users));
                    if (showSeeMore) {
                        itemView.findViewById(R.id.results_title_see_more).setVisibility(View.VISIBLE);
                        itemView.findViewById(R.id.results_title_see_more).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAllUsers = true;
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        itemView.findViewById(R.id.results_title_see_more).setVisibility(View.GONE);
                    }
                    break;
                case "posts":
                    ((TextView)itemView.findViewById(R.id.results_title)).setText(itemView.getResources().getString(R.string.generic_posts));
                    itemView.findViewById(R.id.results_title_see_more).setVisibility(View.GONE);
                    break;
            }
        }
    }
}
