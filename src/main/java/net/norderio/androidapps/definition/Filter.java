/*
 * Represents a home-feed filter made of named options. parse returns null rather than an empty
 * filter when "options" is missing, null or empty. It skips individual options that fail to parse,
 * and only then reads name and description. The copy constructor and setOptions both copy list
 * contents into this instance's own list, so the reference from getOptions stays the same across
 * setOptions calls.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter for posts in the home.
 */
public class Filter {

    public static final int DEFAULT_FILTER = -1;
    public static final int GENERIC_FILTER = -2;

    private String name;
    private String description;
    private ArrayList<FilterOption> options;
    private Boolean defaultFilter = false;

    public Filter() {
        this.options = new ArrayList<>();
    }

    public Filter(Filter filter) {
        this.name = filter.getName();
        this.description = filter.getDescription();
        // The new list holds the same FilterOption objects, so a selection change made through the
        // copy also shows in the original.
        this.options = new ArrayList<>(filter.getOptions());
        this.defaultFilter = filter.isDefault();
    }

    public static Filter parse(JSONObject filterJSON) throws JSONException {
        Filter filter = new Filter();
        if (!filterJSON.has("options") || filterJSON.isNull("options")) {
            return null;
        }

        JSONArray options = filterJSON.getJSONArray("options");
        if (options.length() == 0) {
            return null;
        }

        ArrayList<FilterOption> filterOptions = new ArrayList<>();
        for (int j = 0; j < options.length(); j++) {
            // A bad option is handed to RC.report and dropped while the rest are kept, so three
            // options with one malformed yield a filter with two.
            try {
                filterOptions.add(FilterOption.parse(options.getJSONObject(j)));
            } catch (JSONException e) {
                RC.report(e);
            }
        }
        filter.setOptions(filterOptions);

        filter.setName(filterJSON.getString("name"));
        filter.setDescription(filterJSON.getString("description"));

        return filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<FilterOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<FilterOption> options) {
        this.options.clear();
        this.options.addAll(options);
    }

    public boolean isDefault() {
        return defaultFilter;
    }

    public void setDefault(boolean isDefault) {
        this.defaultFilter = isDefault;
    }

}
