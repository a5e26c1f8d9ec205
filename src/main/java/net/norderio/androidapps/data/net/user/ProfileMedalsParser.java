/*
 * Loads the medals and profile of the user named by nick from user/medals. The medals array may
 * hold numbers or numeric strings, and both are gathered into one list of Integer. The profile
 * object is parsed into an LTMUser, and onPostExecute hands both to the listener, or passes
 * error_message to onLoadError.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileMedalsParser extends ApiParser {

    private ArrayList<Integer> medals;
    private LTMUser profile;
    private final ProfileMedalsListener listener;

    public ProfileMedalsParser(ProfileMedalsListener listener, String nick) {
        super("user/medals", requestType.GET, true);
        medals = new ArrayList<>();
        this.listener = listener;

        addParameter("nick", nick);
        medals = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                JSONArray medalsJson = jsonDoc.getJSONArray("medals");
                for (int i = 0; i < medalsJson.length(); i++) {
                    Object object = medalsJson.get(i);
                    // Integer entries are added as they are and String entries go through
                    // Integer.parseInt, so "7" and 7 both become 7. Any other element type is
                    // skipped.
                    if(object instanceof Integer) {
                        medals.add((Integer) object);
                    } else if(object instanceof String) {
                        medals.add(Integer.parseInt((String) object));
                    }
                }

                // profile is required, so its absence fails the call even when the medals parsed.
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
            listener.onLoadComplete(medals, profile);
        } else {
            listener.onLoadError(error_message);
        }
    }

    public interface ProfileMedalsListener {
        void onLoadComplete(ArrayList<Integer> medals, LTMUser profile);

        void onLoadError(String message);
    }
}
