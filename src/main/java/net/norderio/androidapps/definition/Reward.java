/*
 * Models a reward record with a points value, texts, two Picture objects, a redemption URL, usage
 * counters and two flags. Instances come from parse, which reads a JSON object, or from the Parcel
 * constructor, and writeToParcel sends them the other way. The Parcel constructor and
 * writeToParcel must keep the same field order, because a Parcel is read back by position.
 * isAvailable combines the stored flag with the usage counters, so its answer can differ from what
 * setAvailable stored.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward implements Parcelable{

	private int id;
    private int points;
    private String name;
    private String shortDescription;
    private String longDescription;
    private Picture logo;
    private Picture image;
    private String redemptionUrl;
    private int usedTimes;
    private int maxTimes;
    private boolean available;
    private boolean byMail;

    /**
     * Reads fields in exactly the order writeToParcel writes them; each Picture is rebuilt from
     * the string that writeToParcel took from getCacheUrl. Each boolean comes back from one byte,
     * and any non-zero byte means true.
     */
    protected Reward(Parcel in){
    	id = in.readInt();
		points = in.readInt();
		name = in.readString();
		shortDescription = in.readString();
		longDescription = in.readString();

		logo = new Picture(in.readString());
		image = new Picture(in.readString());

		redemptionUrl = in.readString();
		usedTimes = in.readInt();
		maxTimes = in.readInt();
		available = in.readByte() != 0;
        byMail = in.readByte() != 0;
	}

	public Reward(){

	}

    /**
     * Every key except used_times and max_times is required, and a missing one throws
     * JSONException; those two counters are optional and become 0 when absent or null.
     */
    public static Reward parse(JSONObject jsonObject) throws JSONException {
        Reward reward = new Reward();

        reward.setId(jsonObject.getInt("id"));
        reward.setPoints(jsonObject.getInt("points"));
        reward.setName(jsonObject.getString("name"));
        reward.setShortDescription(jsonObject.getString("short_description"));
        reward.setLongDescription(jsonObject.getString("long_description"));

        reward.setLogo(new Picture(jsonObject.getString("url_logo")));
        reward.setImage(new Picture(jsonObject.getString("url_image")));

        reward.setRedemptionUrl(jsonObject.getString("redemption_url"));

        // The counter may arrive as a JSON number or as a numeric string; a non-numeric string
        // makes Integer.parseInt throw NumberFormatException, and any other type leaves usedTimes
        // at its default 0.
        if(jsonObject.has("used_times") && !jsonObject.isNull("used_times")){
            Object usedTimes = jsonObject.get("used_times");
            if (usedTimes instanceof Integer) {
                reward.setUsedTimes((Integer) usedTimes);
            }else if (usedTimes instanceof String) {
                reward.setUsedTimes(Integer.parseInt((String)usedTimes));
            }
        }else{
            reward.setUsedTimes(0);
        }

        if(jsonObject.has("max_times") && !jsonObject.isNull("max_times")){
            Object maxTimes = jsonObject.get("max_times");
            if (maxTimes instanceof Integer) {
                reward.setMaxTimes((Integer) maxTimes);
            }else if (maxTimes instanceof String) {
                reward.setMaxTimes(Integer.parseInt((String)maxTimes));
            }
        }else{
            reward.setMaxTimes(0);
        }

        // Both flags arrive as integers, and any non-zero value, such as 1 or 2, becomes true.
        reward.setAvailable(jsonObject.getInt("available") != 0);
        reward.setByMail(jsonObject.getInt("by_mail") != 0);
        return reward;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;

    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public Picture getLogo() {
        return logo;
    }

    public void setLogo(Picture logo) {
        this.logo = logo;
    }

    public Picture getImage() {
        return image;
    }

    public void setImage(Picture image) {
        this.image = image;
    }

    public String getRedemptionUrl() {
        return redemptionUrl;
    }

    public void setRedemptionUrl(String redemptionUrl) {
        this.redemptionUrl = redemptionUrl;
    }

    public int getUsedTimes() {
        return usedTimes;
    }

    public void setUsedTimes(int usedTimes) {
        this.usedTimes = usedTimes;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    /**
     * True only if the stored flag is set and the cap allows it: maxTimes 0 means no cap, so
     * usedTimes is ignored; with maxTimes 3, usedTimes 2 gives true and usedTimes 3 gives false; a
     * negative maxTimes always gives false.
     */
    public boolean isAvailable() {
        return available && (maxTimes == 0 || (maxTimes > 0 && usedTimes < maxTimes));
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isByMail() {
        return byMail;
    }

    public void setByMail(boolean byMail) {
        this.byMail = byMail;
    }

    @Override
	public int describeContents() {
		return 0;
	}

    //region parcelable
    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
		public Reward readReward(Parcel in) { return new Reward(in); }
		public Reward[] newRewardArray(int size) { return new Reward[size]; }
		@Override
		public Reward createFromParcel(Parcel source) {
			return readReward(source);
		}
		@Override
		public Reward[] newArray(int size) {
			return newRewardArray(size);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(points);
		dest.writeString(name);
		dest.writeString(shortDescription);
		dest.writeString(longDescription);
		// Both pictures must be set before parceling, since getCacheUrl is called on each.
		dest.writeString(logo.getCacheUrl());
		dest.writeString(image.getCacheUrl());

		dest.writeString(redemptionUrl);
		dest.writeInt(usedTimes);
		dest.writeInt(maxTimes);
		// Writes the raw available field rather than isAvailable, so the flag and the counters
		// travel separately and are combined again after unparceling.
		dest.writeByte((byte)(available ? 1 : 0));
        dest.writeByte((byte)(byMail ? 1 : 0));
	}
	//endregion
}
