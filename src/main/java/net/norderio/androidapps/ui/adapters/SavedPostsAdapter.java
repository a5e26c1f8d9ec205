/*
 * Lists saved posts and folders in one RecyclerView with two row types: 0 for folder rows and 1
 * for post rows. Rows come in a fixed order: an optional add-folder row when showRoot is set, then
 * every folder, then every post, so each list index is the position minus the rows before it.
 * setData, removePost, removeFolder and movingPost change this shared state and redraw all rows.
 * The holders read movingMode and pass every click to the single SavedPostsAdapterListener by id.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Folder;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Post;

public class SavedPostsAdapter extends RecyclerView.Adapter {

    /**
     * Callbacks get entity ids rather than positions. onAddFolderClick comes only from the leading
     * root row.
     */
    public interface SavedPostsAdapterListener {
        void onPostClick(int postId);
        void onFolderClick(int folderId);
        void onDeletePostClick(int postId);
        void onDeleteFolderClick(int id);
        void onAddFolderClick();
        void onMovePostClick(int postId);
    }
    private ArrayList<Folder> folders = new ArrayList<>();
    private ArrayList<Post> posts = new ArrayList<>();
    /**
     * When true, position 0 is the add-folder row, and every folder and post index shifts by one.
     */
    private boolean showRoot = true;

    private SavedPostsAdapterListener listener;

    /**
     * While true, folder delete buttons are gone and post delete and move buttons are invisible,
     * so rows can only be opened.
     */
    private boolean movingMode = false;

    /**
     * Click handlers call the listener without a null check, so it must be set before any row can
     * be tapped.
     */
    public void setListener(SavedPostsAdapterListener listener) { this.listener = listener; }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // getItemViewType only returns 0 or 1, so one of these branches always assigns viewHolder.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.row_folder, parent, false);
            viewHolder = new FolderViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.row_saved_post, parent, false);
            viewHolder = new PostViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FolderViewHolder) {
            // The root row shares the folder layout and holder, so it is told apart by position.
            // Example: with showRoot, 2 folders and 3 posts, position 0 is the add row, positions
            // 1 to 2 are folders at indices 0 to 1, and positions 3 to 5 are posts at indices 0 to
            // 2 (position minus 2 minus 1).
            if (showRoot && position==0) {
                ((FolderViewHolder) holder).showAddFolder();
            } else {
                ((FolderViewHolder) holder).bind(folders.get(position - (showRoot?1:0)));
            }
        } else if (holder instanceof PostViewHolder) {
            ((PostViewHolder) holder).bind(posts.get(position - folders.size() - (showRoot?1:0)));
        }
    }

    @Override
    public int getItemCount() {
        return (showRoot?1:0) + folders.size() + posts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This uses the same boundary as onBindViewHolder. With showRoot and 2 folders, positions
        // 0 to 2 are folder rows and positions from 3 on are posts.
        return position < folders.size() + (showRoot?1:0) ? 0 : 1;
    }


    /**
     * Copies the given lists into the adapter's own lists, so the caller's lists can change later
     * without altering the rows.
     */
    public void setData(boolean root, ArrayList<Folder> folders, ArrayList<Post> posts) {
        this.showRoot = root;

        this.folders.clear();
        this.posts.clear();
        this.folders.addAll(folders);
        this.posts.addAll(posts);

        notifyDataSetChanged();
    }

    // Returns true when the adapter holds neither posts nor folders afterwards
    public boolean removePost(int id) {
        // Returns right after removing, so the for-each loop never continues over the changed
        // list. If no post matches, nothing changes and only the emptiness check runs. The root
        // row does not count toward emptiness.
        for(Post post: posts) {
            if(post.getId() == id) {
                posts.remove(post);
                notifyDataSetChanged();
                return posts.isEmpty() && folders.isEmpty();
            }
        }
        return posts.isEmpty() && folders.isEmpty();
    }

    /**
     * Mirrors removePost for folders: returns true when no folders or posts remain, whether or not
     * a folder matched.
     */
    public boolean removeFolder(int id) {
        for(Folder folder: folders) {
            if(folder.getId() == id) {
                folders.remove(folder);
                notifyDataSetChanged();
                return posts.isEmpty() && folders.isEmpty();
            }
        }
        return posts.isEmpty() && folders.isEmpty();
    }


    /**
     * Redraws all rows so each holder reapplies button visibility for the new mode.
     */
    public void movingPost(boolean movingPost) {
        this.movingMode = movingPost;
        notifyDataSetChanged();
    }

    //HOLDERS
    private class FolderViewHolder extends RecyclerView.ViewHolder {
        private FolderViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Turns a folder row into the root add-folder row. Both the image and the name report
         * onAddFolderClick, and the delete button is hidden.
         */
        private void showAddFolder() {
            ((TextView) itemView.findViewById(R.id.name)).setText(itemView.getResources().getString(R.string.saved_posts_add_folder));
            ((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.icon_folder_new);
            itemView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddFolderClick();
                }
            });
            itemView.findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddFolderClick();
                }
            });
            itemView.findViewById(R.id.del_button).setVisibility(View.GONE);
        }

        /**
         * Resets the name, the image and both click listeners, because a recycled holder may last
         * have shown the add-folder row.
         */
        public void bind(final Folder folder) {
            ((TextView) itemView.findViewById(R.id.name)).setText(folder.getName());
            ((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.icon_folder);

            itemView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFolderClick(folder.getId());
                }
            });

            itemView.findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFolderClick(folder.getId());
                }
            });

            // Visibility is set in both branches because showAddFolder hides the button. A
            // recycled row must get the button back when it is bound to a real folder.
            if (!movingMode) {
                itemView.findViewById(R.id.del_button).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.del_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onDeleteFolderClick(folder.getId());
                    }
                });
            } else {
                itemView.findViewById(R.id.del_button).setVisibility(View.GONE);
            }
        }

    }

    private class PostViewHolder extends RecyclerView.ViewHolder {
        private PostViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final Post post) {

            ((TextView) itemView.findViewById(R.id.name)).setText(post.getTitle());

            // Uses the first picture as the thumbnail, so each post shown here needs at least one
            // picture; get(0) throws on an empty list.
            post.getPictures().get(0).fillWithPicasso((ImageView) itemView.findViewById(R.id.image), 0, 0, EnumSet.noneOf(Picture.Flag.class),null);

            itemView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPostClick(post.getId());
                }
            });

            itemView.findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPostClick(post.getId());
                }
            });



            // Unlike on folders, post buttons become INVISIBLE rather than GONE in moving mode, so
            // they still take up their space in the row.
            if (!movingMode) {
                itemView.findViewById(R.id.del_button).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.del_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onDeletePostClick(post.getId());
                    }
                });
                itemView.findViewById(R.id.move_button).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.move_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onMovePostClick(post.getId());
                    }
                });
            } else {
                itemView.findViewById(R.id.del_button).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.move_button).setVisibility(View.INVISIBLE);
            }
        }
    }
}
