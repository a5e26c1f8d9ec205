/*
 * Gives spinner adapters a shared item view, and subclasses supply the count, items and ids. Each
 * view is inflated from layout unless a view is passed in to reuse. It is then coloured by
 * position and filled through setContentToView. Position 0 is styled differently from the other
 * rows, both in the closed view and in the dropdown. Registered observers are not kept, so no data
 * changes reach them.
 */
package net.norderio.androidapps.ui.adapters;

import android.database.DataSetObserver;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Picture;

/**
 * Base implementation of SpinnerAdapter with shared item view handling
 */
public abstract class AbstractSpinnerAdapter implements SpinnerAdapter {

    /**
     * Subclasses may swap this layout, but it needs a TextView with id text and an ImageView with
     * id image, because setItemColor and setContentToView cast both.
     */
    protected int layout = R.layout.adapter_spinner;

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // In the dropdown, position 0 uses the text colour. Every other row gets a white
        // background and the hint colour.
        if (position == 0) {
            setItemColor(view, ContextCompat.getColor(view.getContext(), R.color.text));
        } else {
            view.setBackgroundResource(android.R.color.white);
            setItemColor(view, ContextCompat.getColor(view.getContext(), R.color.hint));
        }
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The closed view reverses the colours of the dropdown: position 0 shows the hint colour
        // and other positions show the input text colour.
        if (position != 0)
            setItemColor(view, ContextCompat.getColor(view.getContext(), R.color.textInputLayoutText));
        else
            setItemColor(view, ContextCompat.getColor(view.getContext(), R.color.hint));

        return view;
    }

    private void setItemColor(View view, int color) {
        ((TextView) view.findViewById(R.id.text)).setTextColor(color);
        ((ImageView) view.findViewById(R.id.image)).setColorFilter(color);
    }

    protected void setContentToView(View view, String text, Picture image) {
        ((TextView) view.findViewById(R.id.text)).setText(text);
        // A null picture hides the image. Otherwise the picture loads at 16 dp, which is 24 px at
        // density 1.5.
        if (image != null)
            image.fillWithPicasso((ImageView) view.findViewById(R.id.image), (int) (16 * AppApplication.getScreenDensity()), 0, EnumSet.noneOf(Picture.Flag.class), null);
        else
            view.findViewById(R.id.image).setVisibility(View.GONE);
    }

    /**
     * Scans from position 0 and returns the first position whose id equals itemId. It returns -1
     * when nothing matches, which includes an empty adapter.
     */
    public int findPositionOfId(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == itemId)
                return i;
        }
        return -1;
    }
}
