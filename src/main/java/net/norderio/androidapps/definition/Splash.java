/*
 * Holds a splash message with an id, content, an optional app URL with its call-to-action text,
 * and a blocking flag. parse builds one from JSON, while the Parcel constructor and writeToParcel
 * move it through a Parcel, reading and writing the fields in the same order.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash implements Parcelable{

    private int id;
    private String content;
    private String appUrl;
    private String callToAction;
    private boolean blocking;

    /**
     * Field order must match writeToParcel; the blocking flag is a single byte, and any non-zero
     * byte means true.
     */
    protected Splash(Parcel in){
        id = in.readInt();
        content = in.readString();
        appUrl = in.readString();
        callToAction = in.readString();
        blocking = in.readByte() != 0;
    }

    public Splash(){
    }

    public static Splash parse(JSONObject jsonObject) throws JSONException{
        Splash splash = new Splash();

        splash.setId(jsonObject.getInt("id"));
        splash.setContent(jsonObject.getString("content"));

        // The URL and call_to_action are read only together: when app_url is missing or null both
        // stay null, and when it is present call_to_action becomes required, so its absence throws
        // JSONException.
        if(jsonObject.has("app_url") && !jsonObject.isNull("app_url")) {
            splash.setAppUrl(jsonObject.getString("app_url"));
            splash.setCallToAction(jsonObject.getString("call_to_action"));
        }

        // blocking is not read from JSON here, so a parsed Splash has it false until setBlocking
        // is called.
        return splash;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String inAppUrl) {
        this.appUrl = inAppUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //region parcelable
    public static final Parcelable.Creator<Splash> CREATOR = new Parcelable.Creator<Splash>() {
        public Splash readSplash(Parcel in) { return new Splash(in); }
        public Splash[] newSplashArray(int size) { return new Splash[size]; }

        @Override
        public Splash createFromParcel(Parcel source) {
            return readSplash(source);
        }

        @Override
        public Splash[] newArray(int size) {
            return newSplashArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(content);
        dest.writeString(appUrl);
        dest.writeString(callToAction);
        dest.writeByte((byte)(blocking ? 1 : 0));
    }
    //endregion
}
