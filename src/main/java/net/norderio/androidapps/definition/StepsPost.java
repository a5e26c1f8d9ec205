/*
 * Extends Post with an ordered list of steps read from the "parts" JSON array after the base Post
 * fields are parsed.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepsPost extends Post {

    public static final String JSON_STEPS = "parts";

    private ArrayList<PostStep> steps;

    public static StepsPost parse(JSONObject postJson) throws JSONException {
        return parse(postJson, new StepsPost());
    }

    /**
     * Fills the base fields through Post.parse first, then always sets a non-null list, which is
     * empty when "parts" is missing or null.
     */
    public static StepsPost parse(JSONObject postJson, StepsPost post) throws JSONException {
        Post.parse(postJson, post);

        ArrayList<PostStep> steps = new ArrayList<>();
        if (postJson.has(JSON_STEPS) && !postJson.isNull(JSON_STEPS)) {
            JSONArray stepsJson = postJson.getJSONArray(JSON_STEPS);
            for (int i = 0; i < stepsJson.length(); i++) {
                try {
                    // Steps are numbered by array position from 1, so a skipped element leaves a
                    // gap: if element 1 has no description, the kept steps are numbered 1 and 3. A
                    // malformed element is reported and skipped, and the rest of the post still
                    // parses.
                    PostStep step = PostStep.parse(stepsJson.getJSONObject(i), i + 1);
                    // steps without a description are skipped
                    if (step.getDescription() != null && !step.getDescription().isEmpty()) {
                        steps.add(step);
                    }
                }catch (JSONException e){
                    RC.report(e);
                }
            }
        }
        post.setSteps(steps);

        return post;
    }

    public ArrayList<PostStep> getSteps() {
        return steps;
    }

    public void setSteps(ArrayList<PostStep> steps) {
        this.steps = steps;
    }

}
