/*
 * Loads one page of a user's posts from user/posts, sending nick and page. It parses the posts
 * array into Post items and the profile object into an LTMUser. Both keys are required, and a JSON
 * error makes onPostExecute call onLoadError with error_message instead of onLoadComplete.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfilePostsParser extends ApiParser {

    private ArrayList<Post> posts;
    private LTMUser profile;
    private final ProfilePostsListener listener;

    public ProfilePostsParser(ProfilePostsListener listener, String nick, int page) {
        super("user/posts", requestType.GET, true);
        posts = new ArrayList<>();
        this.listener = listener;

        addParameter("nick", nick);
        addParameter("page", page);
        posts = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // Each parser builds a fresh list, so the posts delivered are only those of the
                // requested page.
                JSONArray postsJson = jsonDoc.getJSONArray("posts");
                for (int i = 0; i < postsJson.length(); i++) {
                    posts.add(Post.parse(postsJson.getJSONObject(i)));
                }

                // Parsed after the posts, so a missing profile discards the posts already
                // collected by taking the error branch.
                profile = LTMUser.parse(jsonDoc.getJSONObject("profile"));
            } catch (JSONException e) {
                success = false;
                RC.report(e);
            }
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onLoadComplete(posts, profile);
        } else {
            listener.onLoadError(error_message);
        }
    }

    public interface ProfilePostsListener {
        void onLoadComplete(ArrayList<Post> posts, LTMUser profile);

        void onLoadError(String message);
    }
}
