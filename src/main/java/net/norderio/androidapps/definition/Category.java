/*
 * Builds a post category from a server JSON object through the static parse factory, which fills a
 * fresh instance via its setters. The id may come from either of two keys, and the image is
 * optional, so getImage returns null when the JSON has none.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category of a post.
 */
public class Category extends AbstractSpinnerObject {

    private int id;
    private String name;
    private Picture image;

    public static Category parse(JSONObject categoryJSON) throws JSONException {
        Category category = new Category();

        // A present but null "id" also falls through to "value", so
        // {"id":null,"value":4,"name":"Food"} yields id 4.
        if (categoryJSON.has("id") && !categoryJSON.isNull("id")) {
            category.setId(categoryJSON.getInt("id"));
        } else {
            // Without an 'id' field the 'value' field holds the id
            category.setId(categoryJSON.getInt("value"));
        }

        category.setName(categoryJSON.getString("name"));

        if (categoryJSON.has("image") && !categoryJSON.isNull("image")) {
            category.setImage(Picture.parse(categoryJSON.getJSONObject("image")));
        }

        return category;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Picture getImage() {
        return image;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

}
