/*
 * Holds the public face of a user: nick, avatar and whether the current account follows them. The
 * two-argument parse fills an instance it is given, so LTMUser.parse can run it on a subclass
 * object before reading its own keys.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic user with nick, image and following state.
 */
public class LTMSimpleUser {

    public static final String JSON_NICK = "nick";
    public static final String JSON_IMAGE = "image";
    public static final String JSON_FOLLOWING = "is_following";

    private String nick;
    private Picture image;
    private boolean followed = false;

    public static LTMSimpleUser parse(JSONObject object) throws JSONException {
        return LTMSimpleUser.parse(object, new LTMSimpleUser());
    }

    public static LTMSimpleUser parse(JSONObject object, LTMSimpleUser user) throws JSONException {
        // Without a nick the existing value is kept, which is null for a fresh instance.
        if (object.has(JSON_NICK) && !object.isNull(JSON_NICK)) {
            user.setNick(object.getString(JSON_NICK));
        }

        if (object.has(JSON_IMAGE) && !object.isNull(JSON_IMAGE)) {
            user.setImage(Picture.parse(object.getJSONObject(JSON_IMAGE)));
        } else {
            // A missing avatar becomes a Picture with an empty URL instead of null, which hasImage
            // then reports as false.
            user.setImage(new Picture(""));
        }

        if (object.has(JSON_FOLLOWING) && !object.isNull(JSON_FOLLOWING)) {
            // Only exactly 1 counts as following; 0 or 2 give false.
            user.setFollowing(object.getInt(JSON_FOLLOWING) == 1);
        }

        return user;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public Picture getImage() {
        return image;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

    public boolean hasImage() {
        return this.image != null && !this.image.getUrl().isEmpty();
    }

    public boolean getFollowing() {
        return followed;
    }

    public void setFollowing(boolean following) {
        this.followed = following;
    }

}
