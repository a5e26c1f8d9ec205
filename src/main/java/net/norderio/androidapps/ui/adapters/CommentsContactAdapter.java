/*
 * Shows user names that can be narrowed by a case-insensitive prefix and picked by tapping a row.
 * setUsers points both the full and the displayed list at the same list. ContactFilter then builds
 * a new matching list from the full one off the UI thread, and publishResults swaps it in and
 * redraws. A tap sends the row's text to the listener if one is set. setUsers must be called
 * before items are counted or filtered, because both lists start out null.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.norderio.androidapps.R;

public class CommentsContactAdapter extends RecyclerView.Adapter implements Filterable {

    private List<String> users;
    private List<String> filteredUsers;
    private final ContactFilter filter = new ContactFilter();
    private UserAutoCompleteListener listener;

    public void setListener(UserAutoCompleteListener listener) {
        this.listener = listener;
    }

    public void setUsers(List<String> users) {
        // No change is notified here. Until a filter runs, the displayed list is the caller's list
        // itself.
        this.filteredUsers = this.users = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comments_user, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ContactViewHolder) holder).bindUser(filteredUsers.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever filtering changes the list.
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public interface UserAutoCompleteListener {

        void userSelected(String username);
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Uses the default locale for lowercasing and matches only prefixes: "jo" keeps "John"
            // and "joanna" but drops "Ajo". A null constraint throws here.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // count only presizes the result list.
            final int count = users.size();
            final List<String> nlist = new ArrayList<>(count);

            for (String user : users) {
                if (user.toLowerCase().startsWith(filterString))
                    nlist.add(user);
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, replaces the displayed list, and redraws every row.
            filteredUsers = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {

        public ContactViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The username is read back from the row's text view, so it is whatever
                    // bindUser last put there.
                    if (listener != null)
                        listener.userSelected(((TextView) v.findViewById(R.id.text)).getText().toString());
                }
            });
        }

        public void bindUser(String user) {
            ((TextView) itemView.findViewById(R.id.text)).setText(user);
        }
    }
}
