/*
 * Parses one ranking row from JSON into a display name, score, optional image and id.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingItem{
    private String name;
    private int score;
    private Picture image;
    private int id;


    public static RankingItem parse(JSONObject data) throws JSONException {
        RankingItem item = new RankingItem();

        if(data.has("nick")){
            item.setName("@" + data.getString("nick"));
        }else if(data.has("title")){
            item.setName(data.getString("title"));
        }
        // The image is parsed only when present and non-null, so getImage can return null.
        if(data.has("image") && !data.isNull("image")){
            item.setImage(Picture.parse(data.getJSONObject("image")));
        }
        item.setScore(data.getInt("score"));
        if(data.has("id")){
            item.setId(data.getInt("id"));
        }else{
            item.setId(-1);
        }

        return item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public Picture getImage() {
        return image;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
