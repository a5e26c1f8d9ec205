/*
 * Holds one label/value pair from a user profile's attribute list, together with its position in
 * that list.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra attribute in User profile.
 */
public class ExtraAttribute {

    private String label;
    private String value;
    /**
     * Set only through the constructor and never changed; LTMUser.parse passes the array index, so
     * the first attribute has index 0.
     */
    private int index;

    public ExtraAttribute(int index) {
        this.index = index;
    }

    /**
     * Both keys are required; a missing one throws JSONException and no attribute is created.
     */
    public static ExtraAttribute parse(JSONObject attribute, int index) throws JSONException {
        ExtraAttribute extraAttribute = new ExtraAttribute(index);
        extraAttribute.setLabel(attribute.getString("label"));
        extraAttribute.setValue(attribute.getString("value"));
        return extraAttribute;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
