/*
 * Holds a points entry (a description, a points value and a daily value) that is parsed from JSON
 * and passed between Android components as a Parcelable. The Parcel constructor reads the fields
 * in the exact order writeToParcel writes them.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Points implements Parcelable {
    private String description;
    private int points;
    private int daily;

    public Points() {
    }

    protected Points(Parcel in) {
        description = in.readString();
        points = in.readInt();
        daily = in.readInt();
    }

    /**
     * Description prefers "description" and falls back to "name", staying null if neither is set.
     * points must be present, or JSONException is thrown. Both points and the optional daily
     * accept an integer or a numeric string, so "12" becomes 12. A non-numeric string throws
     * NumberFormatException, and any other type, such as a double, leaves 0.
     */
    public static Points parse(JSONObject data) throws JSONException {
        Points p = new Points();
        if(data.has("description") && !data.isNull("description")) {
            p.setDescription(data.getString("description"));
        }
        else if(data.has("name") && !data.isNull("name")) {
            p.setDescription(data.getString("name"));
        }
        Object pointsValue = data.get("points");
        if(pointsValue instanceof Integer){
            p.setPoints((Integer)pointsValue);
        }else if(pointsValue instanceof String){
            p.setPoints(Integer.parseInt((String) pointsValue));
        }

        if(data.has("daily") && !data.isNull("daily")) {
            Object dailyValue = data.get("daily");
            if(dailyValue instanceof Integer){
                p.setDaily((Integer)dailyValue);
            }else if(dailyValue instanceof String){
                p.setDaily(Integer.parseInt((String) dailyValue));
            }
        }
        return p;
    }





    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getDaily() {
        return daily;
    }

    public void setDaily(int daily) {
        this.daily = daily;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes description, points, daily; reordering these without changing the Parcel constructor
     * would swap the values on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(points);
        dest.writeInt(daily);
    }

    public static final Parcelable.Creator<Points> CREATOR
            = new Parcelable.Creator<Points>() {
        public Points createFromParcel(Parcel in) {
            return new Points(in);
        }

        public Points[] newArray(int size) {
            return new Points[size];
        }
    };
}
