/*
 * Describes one choice of a filter, also usable as a spinner entry. parse takes the value as a
 * JSON number or a numeric string, requires a description and reads an optional image. selected
 * starts false in both constructors and changes only through setSelected.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Option of a filter.
 */
public class FilterOption extends AbstractSpinnerObject {

    private int value;
    private String description;
    private Picture image;
    private boolean selected;

    public FilterOption() {
        selected = false;
    }

    public FilterOption(String description, int value) {
        this.value = value;
        this.description = description;
        this.selected = false;
    }

    public static FilterOption parse(JSONObject object) throws JSONException {
        FilterOption filterOption = new FilterOption();
        // get throws JSONException when "value" is missing. 3 and "3" both give 3, and a value of
        // another type, such as a decimal, leaves the field at 0.
        Object value = object.get("value");
        if (value instanceof Integer) {
            filterOption.setValue((Integer) value);
        } else if (value instanceof String) {
            filterOption.setValue(Integer.parseInt((String) value));
        }
        filterOption.setDescription(object.getString("description"));
        // Without an image key getImage returns null.
        if (object.has("image") && !object.isNull("image")) {
            filterOption.setImage(Picture.parse(object.getJSONObject("image")));
        }
        return filterOption;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Picture getImage() {
        return image;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
