/*
 * Swaps in a themed context before SearchView is built, so its layout and style come from the
 * overlay rather than the caller's theme. The two shorter constructors chain down to the
 * three-argument one, which is the only place the wrapping happens.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import net.norderio.androidapps.R;

/**
 * The search box of MainActivity's toolbar. It is a SearchView whose text box (R.id.search_src_text)
 * is a CustomSearchAutoComplete: the theme overlay points searchViewStyle at a style whose layout is
 * custom_search_view. The listener interfaces are SearchView's own (OnSuggestionListener,
 * OnCloseListener).
 */
public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        // Callers that give no style attribute get searchViewStyle, the one the overlay sets.
        this(context, attrs, R.attr.searchViewStyle);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Wrapped before reaching the superclass, so the overlay already applies while SearchView
        // inflates its layout and resolves defStyleAttr.
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_CustomSearchView), attrs, defStyleAttr);
    }

    /**
     * The text box of the search view, with the suggestions drop-down.
     */
    public static class CustomSearchAutoComplete extends SearchView.SearchAutoComplete {

        public CustomSearchAutoComplete(Context context, AttributeSet attrs) {
            // This two-argument constructor is the one layout inflation calls, which lets the
            // class be named in an XML layout.
            super(context, attrs);
        }
    }
}
