/*
 * Builds one entry of a user's points history from JSON through the static parse factory. date,
 * points, name and image are required and throw JSONException when absent, while current_points is
 * optional and replaced by a sentinel.
 */
package net.norderio.androidapps.definition;

import java.util.Date;

import net.norderio.androidapps.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log entry of points for a user.
 */
public class LogEntry {

    private Date date;
    private int points;
    private String name;
    private Picture image;
    private int currentPoints;

    public static LogEntry parse(JSONObject entry) throws JSONException {
        LogEntry logEntry = new LogEntry();
        logEntry.setDate(UIUtils.parseDateFromServer(entry.getString("date")));
        logEntry.setPoints(entry.getInt("points"));
        if (entry.has("current_points") && !entry.isNull("current_points")) {
            logEntry.setCurrentPoints(entry.getInt("current_points"));
        } else {
            // Integer.MIN_VALUE marks an unknown running total, so callers must test for it before
            // showing or adding currentPoints; a real 0 stays distinct from a missing value.
            logEntry.setCurrentPoints(Integer.MIN_VALUE);
        }
        logEntry.setName(entry.getString("name"));
        // The image arrives as a plain URL string, not as a nested object.
        logEntry.setImage(new Picture(entry.getString("image")));

        return logEntry;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getPoints() {
        return points;
    }

    public void setCurrentPoints(int currentPoints) {
        this.currentPoints = currentPoints;
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

    public Picture getImage() {
        return image;
    }

}
