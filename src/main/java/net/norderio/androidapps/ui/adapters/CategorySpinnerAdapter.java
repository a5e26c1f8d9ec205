/*
 * Backs a category spinner with a hint entry placed in front of the categories, so every position
 * is shifted by one against the list. Both the closed view and the drop-down rows are inflated by
 * AbstractSpinnerAdapter, then filled by fillView with either the hint text or a category's name
 * and picture.
 */
package net.norderio.androidapps.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Category;

/**
 * Category picker of the new-post screens. Position 0 is the "choose a category" hint with id -1,
 * the presenter's value for no category; the categories follow it, each with its own id.
 */
public class CategorySpinnerAdapter extends AbstractSpinnerAdapter {

    private ArrayList<Category> categories;

    public CategorySpinnerAdapter(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // One extra entry for the hint: with three categories the count is 4, and positions 1 to 3
        // map to list indexes 0 to 2.
        return categories.size() + 1;
    }

    /**
     * The hint at position 0 has no category, so it gives null.
     */
    @Override
    public Object getItem(int position) {
        return position == 0 ? null : categories.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // A selected id of -1 therefore means the hint is still chosen.
        return position == 0 ? -1 : categories.get(position - 1).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The superclass may hand back a recycled view, so it is always refilled.
        view = super.getView(position, view, parent);
        fillView(view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        view = super.getDropDownView(position, view, parent);
        fillView(view, position);
        return view;
    }

    private void fillView(View view, int position) {
        // A recycled view may have had its picture hidden; setContentToView hides it again when
        // the entry has none.
        view.findViewById(R.id.image).setVisibility(View.VISIBLE);
        if (position == 0) {
            // The hint shows the category-required error text and passes null as its picture.
            setContentToView(view, view.getResources().getString(R.string.error_category_required), null);
        } else {
            Category category = categories.get(position - 1);
            setContentToView(view, category.getName(), category.getImage());
        }
    }
}
