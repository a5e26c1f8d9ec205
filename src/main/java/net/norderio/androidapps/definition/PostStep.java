/*
 * Holds one numbered step of a post, parsed from JSON with every key optional. The has methods
 * tell callers which parts were given.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class PostStep {

    private String title;
    private String description;
    private Picture image;
    private String advice;
    private int number;


    /**
     * number comes from the caller, not the JSON. A title that is absent, null or empty stays
     * null, so hasTitle is false. A missing description becomes "" rather than null, and image and
     * advice stay null when absent.
     */
    public static PostStep parse(JSONObject data, int number) throws JSONException {
        PostStep step = new PostStep();
        step.setNumber(number);

        if(data.has("title") && !data.isNull("title") && !data.getString("title").isEmpty()){
            step.setTitle(data.getString("title"));
        }
        if(data.has("image") && !data.isNull("image")){
            step.setImage(Picture.parse(data.getJSONObject("image")));
        }
        if(data.has("description") && !data.isNull("description")) {
            step.setDescription(data.getString("description"));
        }
        else {
            step.setDescription("");
        }
        if(data.has("advice") && !data.isNull("advice")) {
            step.setAdvice(data.getString("advice"));
        }

        return step;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        return title != null;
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

    /**
     * Also false for an image whose url is empty, so having an image object alone is not enough.
     */
    public boolean hasImage() {
        return image != null && !image.getUrl().isEmpty();
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    /**
     * An empty advice string still counts as advice, unlike an empty title.
     */
    public boolean hasAdvice() {
        return advice != null;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
