/*
 * Maps a draw JSON object onto a Draw through the static parse factory. The id is accepted as
 * either a JSON number or a numeric string. The image is built from a plain URL string instead of
 * a nested object, and both dates go through UIUtils.parseDateFromServer. winner and
 * user_participations are optional; without them getWinner returns null and getUserParticipations
 * returns 0.
 */
package net.norderio.androidapps.definition;

import java.util.Date;

import net.norderio.androidapps.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draw is a sorteo.
 */
public class Draw {

    private int id;
    private String name;
    private String description;
    private Picture image;
    private Date dateFrom;
    private Date dateTo;
    private String winner;
    private int userParticipations;

    public static Draw parse(JSONObject obj) throws JSONException {
        Draw draw = new Draw();
        // get throws JSONException when "id" is absent. An Integer 15 or a String "15" both become
        // 15, a string that does not parse throws NumberFormatException, and any other value type
        // leaves the id at 0.
        Object id = obj.get("id");
        if (id instanceof Integer) {
            draw.setId((Integer) id);
        } else if (id instanceof String) {
            draw.setId(Integer.parseInt((String) id));
        }
        draw.setName(obj.getString("name"));
        draw.setDescription(obj.getString("description"));
        // "url_image" is a bare URL string, unlike the nested "image" objects read by the other
        // parsers here.
        draw.setImage(new Picture(obj.getString("url_image")));
        draw.setDateFrom(UIUtils.parseDateFromServer(obj.getString("date_from")));
        draw.setDateTo(UIUtils.parseDateFromServer(obj.getString("date_to")));

        if (obj.has("winner") && !obj.isNull("winner")) {
            draw.setWinner(obj.getString("winner"));
        }

        if (obj.has("user_participations") && !obj.isNull("user_participations")) {
            draw.setUserParticipations(obj.getInt("user_participations"));
        }

        return draw;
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

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public int getUserParticipations() {
        return userParticipations;
    }

    public void setUserParticipations(int userParticipations) {
        this.userParticipations = userParticipations;
    }

}
