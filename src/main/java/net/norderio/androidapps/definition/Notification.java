/*
 * Builds a notification record from a server JSON object and keeps it in plain mutable fields.
 * parse is the entry point. It reads the required description, image, deeplink and date, and the
 * optional title and custom text. The new flag is never read from JSON and changes only through
 * setNew.
 */
package net.norderio.androidapps.definition;

import java.util.Date;

import net.norderio.androidapps.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private String title;
    private String description;
    private Picture image;
    private String deeplink;
    private Date date;
    private String customText;
    private boolean newNotification;

    /**
     * Protected, so code outside this package and its subclasses gets instances through parse.
     */
    protected Notification(){}

    /**
     * A missing required key makes its getter throw JSONException, which propagates to the caller.
     * An absent or null title or custom_text leaves that field null instead of failing the parse.
     */
    public static Notification parse(JSONObject data) throws JSONException {
        Notification n = new Notification();
        if(data.has("title") && !data.isNull("title")) {
            n.setTitle(data.getString("title"));
        }
        n.setDescription(data.getString("description"));
        n.setImage(Picture.parse(data.getJSONObject("image")));
        n.setDeeplink(data.getString("deeplink"));
        n.setDate(UIUtils.parseDateFromServer(data.getString("date")));
        if(data.has("custom_text") && !data.isNull("custom_text")){
            n.setCustomText(data.getString("custom_text"));
        }
        return n;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCustomText() {
        return customText;
    }

    public void setCustomText(String customText) {
        this.customText = customText;
    }

    /**
     * Defaults to false, because parse never sets it.
     */
    public boolean isNew() {
        return newNotification;
    }

    public void setNew(boolean newOne) {
        this.newNotification = newOne;
    }
}
