/*
 * Shows either full users or simple users in a RecyclerView, followed by one blank trailing row.
 * setUsers and setSimpleUsers each clear both lists before filling one, so only one kind is shown
 * at a time. getItemViewType picks type 0 for full users, 1 for simple users and 2 for the
 * trailing row, and onCreateViewHolder and onBindViewHolder follow that choice. Clicks from both
 * user holder types go to the same UsersListListener.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.ui.view_holders.SimpleUserViewHolder;
import net.norderio.androidapps.ui.view_holders.UserViewHolder;

public class UsersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<LTMUser> users = new ArrayList<>();
    private ArrayList<LTMSimpleUser> simpleUsers = new ArrayList<>();

    private UsersListListener listener;

    public UsersListAdapter(UsersListListener listener) {
        this.listener = listener;
    }
    /**
     * These return the adapter's own lists, not copies.
     */
    public ArrayList<LTMUser> getUsers() {return this.users;}
    public ArrayList<LTMSimpleUser> getSimpleUsers() {return this.simpleUsers;}

    /**
     * Example with 3 simple users: positions 0 to 2 get type 1, and position 3, past the list,
     * gets type 2 for the blank row. An empty adapter has one row, of type 2.
     */
    @Override
    public int getItemViewType(int position) {
        //Past the end of the list, show empty space
        return ((!users.isEmpty() && position < users.size()) ? 0 : ((!simpleUsers.isEmpty() && position < simpleUsers.size())? 1 : 2));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case 0: {
                View v = inflater.inflate(R.layout.adapter_user_contact_extended, viewGroup, false);
                viewHolder = new UserViewHolder(v, listener);
                break;
            }
            case 1: {
                View v = inflater.inflate(R.layout.adapter_user_contact, viewGroup, false);
                viewHolder = new SimpleUserViewHolder(v, listener);
                break;
            }
            // The empty-space holder has nothing to bind, so onBindViewHolder leaves it untouched.
            case 2: {
                View v = inflater.inflate(R.layout.row_empty_space, viewGroup, false);
                viewHolder = new EmptySpaceViewHolder(v);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * Also clears the simple list, which keeps at most one list non-empty as the view-type and
     * count logic expect.
     */
    public void setUsers(ArrayList<LTMUser> users) {
        this.users.clear();
        this.simpleUsers.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public void setSimpleUsers(ArrayList<LTMSimpleUser> users) {
        this.users.clear();
        this.simpleUsers.clear();
        this.simpleUsers.addAll(users);
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Rows are indexed straight from the position because the list has no header row. The
        // trailing row matches neither holder type and is skipped.
        if(viewHolder instanceof UserViewHolder) {
            ((UserViewHolder)viewHolder).render(users.get(i));
        } else if (viewHolder instanceof SimpleUserViewHolder) {
            ((SimpleUserViewHolder)viewHolder).render(simpleUsers.get(i));
        }
    }

    @Override
    public int getItemCount() {
        //Users + empty space
        return (!users.isEmpty()?users.size():simpleUsers.size()) + 1;
    }


    //HOLDER
    private class EmptySpaceViewHolder extends RecyclerView.ViewHolder {

        private EmptySpaceViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * SearchListAdapter also passes this listener to its user rows.
     */
    public interface UsersListListener {
        void onUserClick(String username);

        void onFollowClick(LTMSimpleUser user);
    }
}
