/*
 * Describes a kind of post (id, name, template, publish right, icon and share text) that is parsed
 * from JSON and passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order. The icon travels as its cache url and is rebuilt by
 * the Picture url constructor.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PostType implements Parcelable {

    private int id;
    private String name;
    private int template;
    private boolean canPublish;
    private Picture icon;
    private String shareText;


    /**
     * id, name and template are required. template accepts an integer or a numeric string, so "3"
     * becomes 3. Any other type throws JSONException, and a non-numeric string throws
     * NumberFormatException. can_publish is true for any non-zero integer and false when absent. A
     * missing icon stays null, and a missing share text becomes "".
     */
    public static PostType parse(JSONObject data) throws JSONException {
        PostType postType = new PostType();

        postType.setId(data.getInt("id"));
        postType.setName(data.getString("name"));
        Object templateValue = data.get("template");
        if(templateValue instanceof Integer){
            postType.setTemplate((int) templateValue);
        }else if(templateValue instanceof String){
            postType.setTemplate(Integer.parseInt((String)templateValue));
        }else{
            throw new JSONException("template not integer or string");
        }
        if(data.has("can_publish") && !data.isNull("can_publish")) {
            postType.setCanPublish(data.getInt("can_publish") != 0);
        }

        if(data.has("image") && !data.isNull("image")) {
            postType.setIcon(Picture.parse(data.getJSONObject("image")));
        }
        if(data.has("share_text") && !data.isNull("share_text")) {
            postType.setShareText(data.getString("share_text"));
        }else{
            postType.setShareText("");
        }

        return postType;
    }

    public PostType() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: id, name, template, publish flag,
     * icon url, share text.
     */
    protected PostType(Parcel in) {
        id = in.readInt();
        name = in.readString();
        template = in.readInt();
        // The boolean travels as 1 or 0, matching writeToParcel.
        canPublish = in.readInt() != 0;
        // The icon is rebuilt from its cache url, so width and height are not restored and stay 0.
        // A type parsed without an image is written with a null url and keeps a null icon.
        String iconUrl = in.readString();
        // For example, "icon.png?5" gives back url "icon.png" and token "5".
        icon = iconUrl != null ? new Picture(iconUrl) : null;
        shareText = in.readString();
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

    public int getTemplate() {
        return template;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public boolean canPublish() {
        return canPublish;
    }

    public void setCanPublish(boolean canPublish) {
        this.canPublish = canPublish;
    }

    public Picture getIcon() {
        return icon;
    }

    public void setIcon(Picture icon) {
        this.icon = icon;
    }

    public String getShareText() {
        return shareText;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(template);
        dest.writeInt(canPublish ? 1 : 0);
        // Only the url with its "?token" is kept; a null icon is written as a null url.
        dest.writeString(icon != null ? icon.getCacheUrl() : null);
        dest.writeString(shareText);
    }

    public static final Parcelable.Creator<PostType> CREATOR
            = new Parcelable.Creator<PostType>() {
        public PostType createFromParcel(Parcel in) {
            return new PostType(in);
        }

        public PostType[] newArray(int size) {
            return new PostType[size];
        }
    };
}
