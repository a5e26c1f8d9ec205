/*
 * Fetches the "ranking" endpoint and parses its users and posts arrays into two RankingItem lists,
 * which onPostExecute passes to the listener; on failure it reports error_message instead.
 */
package net.norderio.androidapps.data.net;

import java.util.ArrayList;

import net.norderio.androidapps.definition.RankingItem;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingParser extends ApiParser {

    private ArrayList<RankingItem> users;
    private ArrayList<RankingItem> posts;

    public interface GetRankingListener {
        void loadRankingSuccess(ArrayList<RankingItem> users, ArrayList<RankingItem> posts);

        void loadRankingError(String message);
    }

    private GetRankingListener listener;

	public RankingParser(GetRankingListener listener)
	{
		super("ranking", ApiParser.requestType.GET, true);
        this.listener = listener;
        // Lists start empty rather than null, so a successful reply with empty arrays still hands
        // the listener two non-null lists.
        users = new ArrayList<>();
        posts = new ArrayList<>();
	}

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if(success)
        {
            try
            {
                // Both arrays are required, and any bad element fails the whole load; users may
                // already be partly filled by then, but only the error is reported.
                JSONArray usersJs = jsonDoc.getJSONArray("users");
                for(int i = 0; i < usersJs.length(); i++)
                {
                    users.add(RankingItem.parse(usersJs.getJSONObject(i)));
                }

				JSONArray postsJs = jsonDoc.getJSONArray("posts");
				for(int i = 0; i < postsJs.length(); i++)
				{
					posts.add(RankingItem.parse(postsJs.getJSONObject(i)));
				}
            }
            catch(JSONException e)
            {
                success = false;
                RC.report(e);
            }
        }

        return null;
    }

	@Override
	protected void onPostExecute(Void v) {
        if(success)
            listener.loadRankingSuccess(users, posts);
        else
            listener.loadRankingError(error_message);
	}

}
