/*
 * Turns one entry of a settings JSON object into a named on/off setting. The caller supplies the
 * name; it is not read from the entry.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a NotificationSetting object.
 */
public class NotificationSetting {
    /**
     * Name of the notification setting.
     */
    private String name;
    /**
     * The label for this notification
     */
    private String label;
    /**
     * True if the specified setting is enabled. False otherwise
     */
    private Boolean active;

    /**
     * Returns null instead of a setting when active is absent or JSON null, or when label is JSON
     * null. Active is true only for the integer 1 or the string "1", so 0, 2 or "yes" give false.
     * A value of any other type, such as a boolean, leaves active null.
     */
    public static NotificationSetting parse(String name,JSONObject data) throws JSONException {
        NotificationSetting setting = new NotificationSetting();
        setting.setName(name);
        setting.setLabel(data.getString("label"));
        if(data.isNull("label") || data.isNull("active")){
            setting = null;
        }else{
            Object activeValue = data.get("active");
            if(activeValue instanceof Integer){
                setting.setActive(((Integer) activeValue) == 1);
            }else if(activeValue instanceof String){
                setting.setActive(((String) activeValue).equals("1"));
            }
        }
        return setting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
