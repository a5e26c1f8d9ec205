/*
 * Builds a folder from a JSON object whose "id" and "name" keys are both required, since getInt
 * and getString throw JSONException when either is absent.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folder with an id and a name.
 */
public class Folder {

    private int id;
    private String name;

    public static Folder parse(JSONObject folderJSON) throws JSONException {
        Folder folder = new Folder();
        folder.setId(folderJSON.getInt("id"));
        folder.setName(folderJSON.getString("name"));
        return folder;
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

}
