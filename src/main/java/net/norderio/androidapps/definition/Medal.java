/*
 * Builds a medal from JSON through the static parse factory, which requires id, name, description
 * and a nested image object and throws JSONException if any is missing.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Medals for a user.
 */
public class Medal {

    private int id;
    private String name;
    private String description;
    private Picture image;
    /**
     * parse never reads an earned flag, so every parsed medal starts unachieved until
     * setAchieved(true) is called.
     */
    private boolean earned = false;

    public static Medal parse(JSONObject medalJSON) throws JSONException {
        Medal medal = new Medal();
        medal.setId(medalJSON.getInt("id"));
        medal.setName(medalJSON.getString("name"));
        medal.setDescription(medalJSON.getString("description"));
        // Unlike the user avatar, a missing image is not replaced by an empty Picture here.
        medal.setImage(Picture.parse(medalJSON.getJSONObject("image")));
        return medal;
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

    public boolean isAchieved() {
        return earned;
    }

    public void setAchieved(boolean earned) {
        this.earned = earned;
    }

}
