/*
 * Runs a content search for a query and the device country, optionally offset by post ids already
 * held, and collects Post and LTMSimpleUser results according to the mode. The mode constants pick
 * which arrays are read, and onPostExecute returns both lists or the error message.
 */
package net.norderio.androidapps.data.net;

import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.definition.LTMSimpleUser;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchParser extends ApiParser
{

	public static final int SEARCH_ALL = 0;
	public static final int SEARCH_POSTS = 1;
	public static final int SEARCH_USERS = 2;
	private ArrayList<Post> posts;
	private ArrayList<LTMSimpleUser> users;
	private int mode = SEARCH_ALL;
	private final SearchListener listener;

	public interface SearchListener
	{
		void onSearchComplete(ArrayList<Post> posts, ArrayList<LTMSimpleUser> users);

		void onSearchError(String message);
	}

	/**
	 * postsIdsToOffset is sent as ids only when non-empty; null or empty leaves the parameter out.
	 */
	public SearchParser(SearchListener listener, String query, String postsIdsToOffset, int mode)
	{
		super("content/search", ApiParser.requestType.GET, true);
		this.posts = new ArrayList<Post>();
		this.users = new ArrayList<LTMSimpleUser>();
		this.listener = listener;
		addParameter("country", DeviceDataUtils.getCountry());
		addParameter("query", query);
		if(!TextUtils.isEmpty(postsIdsToOffset))
			addParameter("ids", postsIdsToOffset);
		this.mode = mode;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		super.doInBackground(params);
		if(success)
		{
			// The posts array is required for SEARCH_ALL and SEARCH_POSTS, so a missing key fails
			// the search. A mode outside 0 to 2 parses nothing and still succeeds with two empty
			// lists.
			if(mode == SEARCH_ALL || mode == SEARCH_POSTS)
			{
				try
				{
					JSONArray array = jsonDoc.getJSONArray("posts");
					for(int i = 0; i < array.length(); i++)
					{
						this.posts.add(Post.parse(array.getJSONObject(i)));
					}
				}
				catch(JSONException e)
				{
					success = false;
					RC.report(e);
				}
			}


			// Users are optional: an absent or null users key leaves the list empty without
			// failing the search.
			if((mode == SEARCH_ALL || mode == SEARCH_USERS) && jsonDoc.has("users") && !jsonDoc.isNull("users"))
			{
				try
				{
					JSONArray array = jsonDoc.getJSONArray("users");
					for(int i = 0; i < array.length(); i++)
					{
						LTMSimpleUser user = LTMSimpleUser.parse(array.getJSONObject(i));
						// Users whose parsed nick is null are left out of the results.
						if(user.getNick() != null)
							this.users.add(user);
					}
				}
				catch(JSONException e)
				{
					success = false;
					RC.report(e);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		if(success)
		{
			listener.onSearchComplete(posts, users);
		}
		else
		{
			listener.onSearchError(error_message);
		}
	}

}
