/*
 * Lays out filter groups as rows of option buttons in a RecyclerView. setData copies the filter
 * marked default into defaultFilter, keeps the other filters in filters, and copies an extra
 * filter into otherFilter if it has options. Positions run with the default first (view type 50),
 * then the extra filter, then the rest (both type 51). Each bind rebuilds a TableLayout of buttons
 * and wraps them into new rows by screen width. Clicks reach the ExplorerInterface as the filter
 * name plus the option value.
 */
package net.norderio.androidapps.ui.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Filter;
import net.norderio.androidapps.definition.FilterOption;
import net.norderio.androidapps.definition.Picture;

public class FiltersAdapter extends RecyclerView.Adapter {

    /**
     * Only changes the title colour when a holder binds, so rows already on screen change only
     * after a rebind.
     */
    private boolean popup;
    private ExplorerInterface explorer;
    private Filter defaultFilter;
    private Filter otherFilter;
    private ArrayList<Filter> filters = new ArrayList<>();

    public FiltersAdapter(ExplorerInterface listener) {
        this.explorer = listener;
    }

    public void setPopup(boolean usedInPopup) {
        this.popup = usedInPopup;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from((parent.getContext()));
        // getItemViewType only produces 50 and 51; any other type falls through to null.
        if (viewType == 50) {
            return new DefaultFilterHolder(layoutInflater.inflate(R.layout.filter_grid, parent, false));
        } else if (viewType == 51) {
            return new FilterHolder(layoutInflater.inflate(R.layout.filter_grid, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DefaultFilterHolder) {
            ((DefaultFilterHolder) holder).bind(defaultFilter, explorer);
        } else if (holder instanceof FilterHolder) {
            // The extra filter sits at position 0 when there is no default and at 1 when there is
            // one. Other positions subtract those slots, so with both present, position 2 maps to
            // filters index 0.
            if ((otherFilter != null) && (position == (defaultFilter == null ? 0 : 1))) {
                ((FilterHolder) holder).bind(otherFilter, explorer);
            } else {
                ((FilterHolder) holder).bind(filters.get(position - (defaultFilter != null ? 1 : 0) - (otherFilter != null ? 1 : 0)), explorer);
            }
        }
    }

    @Override
    public int getItemCount() {
        // With a default, an extra filter and three other filters, this gives 5 items.
        return filters.size() + (defaultFilter != null ? 1 : 0) + (otherFilter != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 counts as the default only when one exists. Otherwise every position, the
        // extra filter included, uses the regular holder.
        if (position == 0 && defaultFilter != null) {
            return 50;
        } else {
            return 51;
        }
    }

    public void setData(ArrayList<Filter> filters, Filter otherFilter) {
        // All three sources are reset before refilling, so a null list leaves at most the extra
        // filter.
        this.filters.clear();
        this.defaultFilter = null;
        this.otherFilter = null;
        if (filters != null) {
            for (Filter filter : filters) {
                // If several filters are flagged default, the last one wins and the earlier ones
                // are dropped rather than added to filters.
                if (filter.isDefault()) {
                    this.defaultFilter = new Filter(filter);
                } else {
                    this.filters.add(filter);
                }
            }
        }
        // An extra filter with an empty option list is ignored and takes no row.
        if(otherFilter != null && !otherFilter.getOptions().isEmpty()) {
            this.otherFilter = new Filter(otherFilter);
        }
        notifyDataSetChanged();
    }

    public Filter getDefaultFilter() {
        return defaultFilter;
    }

    public interface ExplorerInterface {

        void onFilterClick(String filterId, int filterOptionValue);

        void onSelectedFilterClick(String filterId, int filterOptionValue);
    }

    private class DefaultFilterHolder extends RecyclerView.ViewHolder {

        public DefaultFilterHolder(View itemView) {
            super(itemView);
        }

        public void bind(final Filter filter, final ExplorerInterface explorer) {
            if (filter.getDescription() != null) {
                itemView.findViewById(R.id.name).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.name)).setTextColor(ContextCompat.getColor(itemView.getContext(), popup ? R.color.popupFiltersName : R.color.text));
                ((TextView) itemView.findViewById(R.id.name)).setText(filter.getDescription());
            } else {
                itemView.findViewById(R.id.name).setVisibility(View.GONE);
            }
            // Holders are recycled, so the table is cleared and its rows are rebuilt from scratch
            // on every bind.
            TableLayout layout = (TableLayout) itemView.findViewById(R.id.options_layout);
            layout.removeAllViews();
            TableRow row = new TableRow(itemView.getContext());
            layout.addView(row);

            // At 240 dpi (density factor 1.5) or less, columns stretch to fill the width.
            if (AppApplication.getScreenDensity() <= 1.5f) {
                layout.setStretchAllColumns(true);
            }

            // The wrap limit is the screen width minus 20 dp, and every option is counted at the
            // fixed default_filter_button_width. At 1080 px and density 3 the limit is 1020 px, so
            // 300 px buttons fit three per row: a fourth would reach 1200.
            int maxWidth = itemView.getResources().getDisplayMetrics().widthPixels - (int) (20 * AppApplication.getScreenDensity());
            int buttonWidth = itemView.getResources().getDimensionPixelSize(R.dimen.default_filter_button_width);
            int width = 0;

            for (final FilterOption option : filter.getOptions()) {
                // Inflating against the current last row gives the button TableRow layout params.
                // The button is only added after the wrap check, so it goes to whichever row is
                // last at that point.
                View button = LayoutInflater.from(itemView.getContext()).inflate(R.layout.filter_button_default, (ViewGroup) layout.getChildAt(layout.getChildCount() - 1), false);
                ((TextView) button.findViewById(R.id.text)).setText(option.getDescription());
                if (option.getImage() != null)
                    option.getImage().fillWithPicasso((ImageView) button.findViewById(R.id.image), 0, 0, EnumSet.noneOf(Picture.Flag.class), null);
                // After a wrap, the running width restarts with this button's width, because the
                // button will be the first one in the new row.
                if (width + buttonWidth > maxWidth) {
                    row = new TableRow(itemView.getContext());
                    layout.addView(row);
                    width = buttonWidth;
                } else {
                    width += buttonWidth;
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (explorer != null) {
                            explorer.onFilterClick(filter.getName(), option.getValue());
                        }
                    }
                });
                ((TableRow) layout.getChildAt(layout.getChildCount() - 1)).addView(button);
            }
            // Only the last row built is set to wrap content and centred, so a partly filled final
            // row sits in the middle. With no options this is the empty first row.
            row.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((TableLayout.LayoutParams) row.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }
    }

    private class FilterHolder extends RecyclerView.ViewHolder {

        public FilterHolder(View itemView) {
            super(itemView);
        }

        /**
         * Shows the title only when there is a description, tinted for the popup or the normal
         * screen. All buttons are made the same width, as wide as the widest one.
         */
        public void bind(final Filter filter, final ExplorerInterface explorer) {
            if (filter.getDescription() != null) {
                itemView.findViewById(R.id.name).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.name)).setTextColor(ContextCompat.getColor(itemView.getContext(), popup ? R.color.popupFiltersName : R.color.text));
                ((TextView) itemView.findViewById(R.id.name)).setText(filter.getDescription());
            } else {
                itemView.findViewById(R.id.name).setVisibility(View.GONE);
            }
            TableLayout layout = (TableLayout) itemView.findViewById(R.id.options_layout);
            layout.removeAllViews();
            layout.addView(new TableRow(itemView.getContext()));
            // Columns stretch only when there are two or more options, so a single option keeps
            // its own width.
            layout.setStretchAllColumns(filter.getOptions().size() > 1);

            // This first pass creates and measures every button. The second pass places them once
            // the widest width is known.
            View[] items = new View[filter.getOptions().size()];
            int i = 0;
            int maxWidth = 0;
            int allWidth = 0;
            for (final FilterOption option : filter.getOptions()) {
                View button = LayoutInflater.from(itemView.getContext()).inflate(R.layout.filter_button, (ViewGroup) layout.getChildAt(layout.getChildCount() - 1), false);
                ((TextView) button.findViewById(R.id.text)).setText(option.getDescription());
                items[i++] = button;

                // A selected option gets the highlighted style and a visible close icon, and its
                // clicks go to onSelectedFilterClick. An unselected option uses the plain style
                // and onFilterClick.
                if (option.isSelected()) {
                    ((TextView) button.findViewById(R.id.text)).setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.buttonText));
                    button.findViewById(R.id.text).setBackgroundResource(R.drawable.background_filter_selected);
                    button.findViewById(R.id.close).setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (explorer != null) {
                                explorer.onSelectedFilterClick(filter.getName(), option.getValue());
                            }
                        }
                    });
                } else {
                    ((TextView) button.findViewById(R.id.text)).setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text));
                    button.findViewById(R.id.text).setBackgroundResource(R.drawable.background_filter);
                    button.findViewById(R.id.close).setVisibility(View.GONE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (explorer != null) {
                                explorer.onFilterClick(filter.getName(), option.getValue());
                            }
                        }
                    });
                }

                // Measuring with no constraint gives each button its natural width for the
                // comparison below.
                button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                if (button.getMeasuredWidth() > maxWidth) {
                    maxWidth = button.getMeasuredWidth();
                    // The slot width adds the left margin twice, taken from the widest button only.
                    allWidth = maxWidth + ((TableRow.LayoutParams) button.getLayoutParams()).leftMargin * 2;
                }
            }

            // Every button takes one allWidth slot. With a 1020 px limit and 200 px slots, five
            // fit in a row (1000 px) and the sixth starts a new row.
            int width = 0;
            // Takes away the same 20 dp as the default holder, but reads the density from the
            // display metrics.
            int maxTotalWidth = itemView.getResources().getDisplayMetrics().widthPixels - (int) (20 * itemView.getResources().getDisplayMetrics().density);
            for (View button : items) {
                if (width + allWidth > maxTotalWidth) {
                    layout.addView(new TableRow(itemView.getContext()));
                    width = allWidth;
                } else {
                    width += allWidth;
                }
                ((TableRow) layout.getChildAt(layout.getChildCount() - 1)).addView(button);
                // Width is set after the button is added so that every button matches the widest
                // one. The margins are not part of this width.
                button.getLayoutParams().width = maxWidth;
            }
        }
    }
}
