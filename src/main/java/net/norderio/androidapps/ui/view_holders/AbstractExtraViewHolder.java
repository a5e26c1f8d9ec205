/*
 * Base class for RecyclerView view holders that draw a Post into their item view through the
 * subclass's render(Post).
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.norderio.androidapps.definition.Post;

public abstract class AbstractExtraViewHolder extends RecyclerView.ViewHolder {

    public AbstractExtraViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void render(Post post);
}
