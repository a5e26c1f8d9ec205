/*
 * Extends the simple user with account, statistics and social profile data parsed from one JSON
 * object. parse first runs LTMSimpleUser.parse on the same new instance for nick, image and
 * following. It then reads every other key only when it is present and not null, so missing keys
 * keep the field defaults: empty strings for bio and profile links, 0 for counters, and null for
 * id, token, email, level and city. Extra attributes are appended in array order. The HD image,
 * like the base avatar, falls back to an empty-URL Picture.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LTMUser entity.
 */
public class LTMUser extends LTMSimpleUser {

    public static final String JSON_ID = "id";
    public static final String JSON_TOKEN = "token";
    public static final String JSON_EMAIL = "mail";
    public static final String JSON_PASS = "password";
    public static final String JSON_POINTS = "points";
    public static final String JSON_LEVEL = "level";
    public static final String JSON_CITY = "city";
    public static final String JSON_POSTS_COUNT = "posts_count";
    public static final String JSON_FOLLOWING_COUNT = "following_count";
    public static final String JSON_FOLLOWERS_COUNT = "followers_count";
    public static final String JSON_MEDALS_COUNT = "medals_count";
    public static final String JSON_REWARDS_COUNT = "rewards_count";
    public static final String JSON_CAN_EDIT = "can_edit";
    public static final String JSON_BIO = "bio";
    public static final String JSON_WEB = "profile_website";
    public static final String JSON_FACEBOOK = "profile_facebook";
    public static final String JSON_TWITTER = "profile_twitter";
    public static final String JSON_GPLUS = "profile_google_plus";
    public static final String JSON_INSTAGRAM = "profile_instagram";
    public static final String JSON_YOUTUBE = "profile_youtube";
    public static final String JSON_SNAPCHAT = "profile_snapchat";
    public static final String JSON_EXTRA = "attributes";
    public static final String JSON_IMAGE_HD = "image_hd";

    /**
     * The id is held as a String, unlike the int ids of the other entities.
     */
    private String id;
    private String token;
    private String city;
    private String email;
    private String level;
    /**
     * Counters start at 0 and stay there when their key is missing or null.
     */
    private int points = 0;
    /**
     * Set on every parse, to an empty-URL Picture when "image_hd" is absent; it is null only for
     * instances built without parse.
     */
    private Picture imageHD;
    private int numberPosts = 0;
    private int numberFollowers = 0;
    private int numberFollowing = 0;
    private int numberMedals = 0;
    /**
     * Text profile fields start as empty strings rather than null, so their getters return "" when
     * the key was absent.
     */
    private String bio = "";
    private String profileWebsite = "";
    private String profileFacebook = "";
    private String profileTwitter = "";
    private String profileGPlus = "";
    private String profileInstagram = "";
    private String profileYoutube = "";
    private String profileSnapchat = "";
    private int numberRewards = 0;
    private boolean editable = false;

    /**
     * Created per instance and filled in place by parse through getExtraAttributes.
     */
    private ArrayList<ExtraAttribute> extraAttributes = new ArrayList<>();

    /**
     * A missing top-level key never throws here because every read is guarded by has and isNull;
     * exceptions come from wrong value types or from the nested parsers.
     */
    public static LTMUser parse(JSONObject userJSON) throws JSONException {
        LTMUser user = new LTMUser();

        // Must run on this same instance: it sets nick, image and following state that the rest of
        // the method leaves untouched.
        LTMSimpleUser.parse(userJSON, user);

        if (userJSON.has(JSON_ID) && !userJSON.isNull(JSON_ID)) {
            user.setId(userJSON.getString(JSON_ID));
        }

        // Token, email, points and level are each optional; absent ones keep null, or 0 for
        // points.
        if (userJSON.has(JSON_TOKEN) && !userJSON.isNull(JSON_TOKEN)) {
            user.setToken(userJSON.getString(JSON_TOKEN));
        }

        if (userJSON.has(JSON_EMAIL) && !userJSON.isNull(JSON_EMAIL)) {
            user.setEmail(userJSON.getString(JSON_EMAIL));
        }

        if (userJSON.has(JSON_POINTS) && !userJSON.isNull(JSON_POINTS)) {
            user.setPoints(userJSON.getInt(JSON_POINTS));
        }

        if (userJSON.has(JSON_LEVEL) && !userJSON.isNull(JSON_LEVEL)) {
            user.setLevel(userJSON.getString(JSON_LEVEL));
        }

        if (userJSON.has(JSON_POSTS_COUNT) && !userJSON.isNull(JSON_POSTS_COUNT)) {
            // The posts count may arrive as a number or a numeric string, so "8" and 8 both become
            // 8. A value of any other type leaves the count at 0, and a non-numeric string throws
            // NumberFormatException.
            Object posts = userJSON.get(JSON_POSTS_COUNT);
            if (posts instanceof Integer) {
                user.setNumberPosts((Integer) posts);
            } else if (posts instanceof String) {
                user.setNumberPosts(Integer.parseInt((String) posts));
            }
        }

        if (userJSON.has(JSON_FOLLOWERS_COUNT) && !userJSON.isNull(JSON_FOLLOWERS_COUNT)) {
            // Followers use the same number-or-string handling as posts.
            Object followers = userJSON.get(JSON_FOLLOWERS_COUNT);
            if (followers instanceof Integer) {
                user.setNumberFollowers((Integer) followers);
            } else if (followers instanceof String) {
                user.setNumberFollowers(Integer.parseInt((String) followers));
            }
        }

        if (userJSON.has(JSON_FOLLOWING_COUNT) && !userJSON.isNull(JSON_FOLLOWING_COUNT)) {
            // Read with getInt directly, without the explicit string branch used for posts and
            // followers; the counts below are read the same way.
            user.setNumberFollowing(userJSON.getInt(JSON_FOLLOWING_COUNT));
        }

        if (userJSON.has(JSON_MEDALS_COUNT) && !userJSON.isNull(JSON_MEDALS_COUNT)) {
            user.setNumberMedals(userJSON.getInt(JSON_MEDALS_COUNT));
        }

        if (userJSON.has(JSON_BIO) && !userJSON.isNull(JSON_BIO)) {
            user.setBio(userJSON.getString(JSON_BIO));
        }

        // Each profile link is independent: only a key present with a non-null value replaces the
        // empty-string default, so an absent "profile_twitter" leaves getProfileTwitter returning
        // "".
        if (userJSON.has(JSON_WEB) && !userJSON.isNull(JSON_WEB)) {
            user.setProfileWebsite(userJSON.getString(JSON_WEB));
        }

        if (userJSON.has(JSON_FACEBOOK) && !userJSON.isNull(JSON_FACEBOOK)) {
            user.setProfileFacebook(userJSON.getString(JSON_FACEBOOK));
        }

        if (userJSON.has(JSON_TWITTER) && !userJSON.isNull(JSON_TWITTER)) {
            user.setProfileTwitter(userJSON.getString(JSON_TWITTER));
        }

        if (userJSON.has(JSON_GPLUS) && !userJSON.isNull(JSON_GPLUS)) {
            user.setProfileGPlus(userJSON.getString(JSON_GPLUS));
        }

        if (userJSON.has(JSON_INSTAGRAM) && !userJSON.isNull(JSON_INSTAGRAM)) {
            user.setProfileInstagram(userJSON.getString(JSON_INSTAGRAM));
        }

        if (userJSON.has(JSON_YOUTUBE) && !userJSON.isNull(JSON_YOUTUBE)) {
            user.setProfileYoutube(userJSON.getString(JSON_YOUTUBE));
        }

        if (userJSON.has(JSON_SNAPCHAT) && !userJSON.isNull(JSON_SNAPCHAT)) {
            user.setProfileSnapchat(userJSON.getString(JSON_SNAPCHAT));
        }

        if (userJSON.has(JSON_EXTRA) && !userJSON.isNull(JSON_EXTRA)) {
            JSONArray array = userJSON.getJSONArray(JSON_EXTRA);
            for (int i = 0; i < array.length(); i++) {
                // Each attribute gets its array position as its index, so a two-element array
                // yields indexes 0 and 1; attributes are appended after any already in the list.
                user.getExtraAttributes().add(ExtraAttribute.parse(array.getJSONObject(i), i));
            }
        }

        // City is read after the attributes; the order of these blocks does not matter, since each
        // key fills a separate field.
        if (userJSON.has(JSON_CITY) && !userJSON.isNull(JSON_CITY)) {
            user.setCity(userJSON.getString(JSON_CITY));
        }

        if (userJSON.has(JSON_REWARDS_COUNT) && !userJSON.isNull(JSON_REWARDS_COUNT)) {
            user.setNumberRewards(userJSON.getInt(JSON_REWARDS_COUNT));
        }

        if (userJSON.has(JSON_CAN_EDIT) && !userJSON.isNull(JSON_CAN_EDIT)) {
            // Edit rights are granted only for exactly 1; any other number leaves canEdit false.
            user.setCanEdit(userJSON.getInt(JSON_CAN_EDIT) == 1);
        }

        if (userJSON.has(JSON_IMAGE_HD) && !userJSON.isNull(JSON_IMAGE_HD)) {
            user.setImageHD(Picture.parse(userJSON.getJSONObject(JSON_IMAGE_HD)));
        } else {
            // Same fallback as the base avatar: an empty-URL Picture that hasImageHD reports as
            // false.
            user.setImageHD(new Picture(""));
        }

        return user;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getNumberPosts() {
        return numberPosts;
    }

    public void setNumberPosts(int numberPosts) {
        this.numberPosts = numberPosts;
    }

    public int getNumberFollowers() {
        return numberFollowers;
    }

    public void setNumberFollowers(int numberFollowers) {
        this.numberFollowers = numberFollowers;
    }

    public int getNumberMedals() {
        return numberMedals;
    }

    public void setNumberMedals(int numberMedals) {
        this.numberMedals = numberMedals;
    }

    public int getNumberFollowing() {
        return numberFollowing;
    }

    public void setNumberFollowing(int numberFollowing) {
        this.numberFollowing = numberFollowing;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getProfileWebsite() {
        return profileWebsite;
    }

    public void setProfileWebsite(String profile_website) {
        this.profileWebsite = profile_website;
    }

    public String getProfileFacebook() {
        return profileFacebook;
    }

    public void setProfileFacebook(String profile_facebook) {
        this.profileFacebook = profile_facebook;
    }

    public String getProfileTwitter() {
        return profileTwitter;
    }

    public void setProfileTwitter(String profile_twitter) {
        this.profileTwitter = profile_twitter;
    }

    public String getProfileGPlus() {
        return profileGPlus;
    }

    public void setProfileGPlus(String profile_gplus) {
        this.profileGPlus = profile_gplus;
    }

    public String getProfileInstagram() {
        return profileInstagram;
    }

    public void setProfileInstagram(String profile_instagram) {
        this.profileInstagram = profile_instagram;
    }

    public String getProfileYoutube() {
        return profileYoutube;
    }

    public void setProfileYoutube(String profile_youtube) {
        this.profileYoutube = profile_youtube;
    }

    public String getProfileSnapchat() {
        return profileSnapchat;
    }

    public void setProfileSnapchat(String profile_snapchat) {
        this.profileSnapchat = profile_snapchat;
    }

    /**
     * Returns the live list, so additions through it change this user; parse relies on that to
     * fill the attributes.
     */
    public ArrayList<ExtraAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    /**
     * Replaces the list reference rather than copying, so later changes to the passed list show
     * here.
     */
    public void setExtraAttributes(ArrayList<ExtraAttribute> extraAttributes) {
        this.extraAttributes = extraAttributes;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getNumberRewards() {
        return numberRewards;
    }

    public void setNumberRewards(int numberRewards) {
        this.numberRewards = numberRewards;
    }

    public boolean canEdit() {
        return editable;
    }

    public void setCanEdit(boolean editable) {
        this.editable = editable;
    }

    public Picture getImageHD() {
        return imageHD;
    }

    public void setImageHD(Picture imageHD) {
        this.imageHD = imageHD;
    }

    public boolean hasImageHD() {
        // False both when no HD picture was set and when its URL is empty; parse always sets one,
        // so for a parsed user only the URL decides.
        return this.imageHD != null && !this.imageHD.getUrl().isEmpty();
    }

}
