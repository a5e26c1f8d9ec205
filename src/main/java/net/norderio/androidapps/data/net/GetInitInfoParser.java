/*
 * Requests the "init" endpoint with the caller's cached catalogue versions and device details,
 * then turns the reply into categories, post types, medals, filters, splash, user, feature flags
 * and the current draw. doInBackground parses into fields, and onPostExecute reads those fields:
 * it saves any catalogue lists that arrived through DbHelper, stores their new version numbers in
 * the "versions" preferences, and hands the rest to the listener. A stop_loading reply yields only
 * a blocking splash, and a banned reply yields only the ban message, which is reported through
 * onGetInitInfoError. A bad single item is logged and skipped, while a structural error fails the
 * whole request.
 */
package net.norderio.androidapps.data.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.Draw;
import net.norderio.androidapps.definition.Filter;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.utils.DeviceDataUtils;
import net.norderio.androidapps.utils.RC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInitInfoParser extends ApiParser {
	public static final String JSON_CATEGORIES = "categories";
	public static final String JSON_TYPES = "types";
	public static final String JSON_MEDALS = "medals_info";
	public static final String JSON_FILTERS = "filters";
    public static final String JSON_SPLASH = "splash";
	public static final String JSON_USER = "profile";
	public static final String JSON_HAS_NOTIFICATIONS = "has_notifications";
	public static final String JSON_FEATURED_POSTS = "featured";
    public static final String JSON_FEATURES = "app_features";
	public static final String JSON_MUST_CREATE_PROFILE = "must_create_profile";
	/**
	 * The version key names are reused as the preference keys written in onPostExecute, so
	 * renaming one changes where the stored version lives.
	 */
	public static final String JSON_CAT_VERSION = "cat_version";
	public static final String JSON_TYPES_VERSION = "types_version";
	public static final String JSON_MEDALS_VERSION = "medals_version";
	public static final String JSON_FILTERS_VERSION = "filters_version";
	public static final String JSON_BANNED = "banned";
	public static final String JSON_STOP = "stop_loading";
	public static final String JSON_CURRENT_DRAW = "current_draw";

    private ArrayList<Category> categories = null;
    private ArrayList<PostType> postTypes = null;
    private ArrayList<Medal> medals = null;
    private ArrayList<Filter> filters = null;
    private ArrayList<Post> featuredPosts = null;
	/**
	 * -1 marks that the reply carried no list for this catalogue; onPostExecute then leaves the
	 * stored version untouched.
	 */
	private int catVersion = -1;
	private int typesVersion = -1;
	private int medalsVersion = -1;
	private int filtersVersion = -1;
    private Splash splash = null;
    private LTMUser user = null;
	private String bannedMessage = null;
    private boolean hasNotifications = false;
	private boolean mustCreateProfile = false;
	private Draw currentDraw = null;
	/**
	 * Stays null unless the reply has app_features.
	 */
	private SimpleArrayMap<String, Boolean> appFeatures;
	private GetInitInfoListener listener;

	public interface GetInitInfoListener {
        /**
         * This is called when successfully loads the initial info, even if there has been no changes (
         * in that case, categories, post types, medals and filters are not provided).
         * @param user In case you already have a valid session, this returns your user, otherwise is null
         * @param splash If splash screen parsing has fallen with error, this is null, and then you can
         *               skip it.
         * @param featuredPosts If there are featured posts parsing didn't fail, this is NOT null.
         */
        void gotInitInfo(LTMUser user, Splash splash, ArrayList<Post> featuredPosts, boolean hasNotifications, SimpleArrayMap<String, Boolean> appFeatures, Boolean mustCreateProfile, Draw currentDraw, ArrayList<Medal> unlockedMedals, Points pointsInfo);

		void onGetInitInfoError(String message);
	}

	/**
	 * All arguments go out as request parameters, together with device id, country, app version
	 * and the fixed os value "android".
	 */
	public GetInitInfoParser(GetInitInfoListener listener, int catVersion, int typesVersion, int medalsVersion, int filterVersion, String lastNotification, int lastSplash) {
		super("init", ApiParser.requestType.GET, true);
		this.listener = listener;
        addParameter("last_splash", lastSplash);
        addParameter("os", "android");
        addParameter("app_version", AppApplication.getAppVersion());
        addParameter("country", DeviceDataUtils.getCountry());
		addParameter("cat_version", catVersion);
		addParameter("types_version", typesVersion);
		addParameter("medals_version", medalsVersion);
		addParameter("filters_version", filterVersion);
		addParameter("device_id", DeviceDataUtils.getDeviceId());
		addParameter("last_notification", lastNotification);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// success and jsonDoc are read right after the superclass call, so that call must have set
		// them before any parsing here.
		super.doInBackground(params);

		if (success)
		{
			try
			{
				// stop_loading equal to 1 is checked first and wins over every other key: only the
				// splash is parsed and flagged blocking, and onPostExecute still calls gotInitInfo
				// with every other value at its default.
				if(jsonDoc.has(JSON_STOP) && jsonDoc.getInt(JSON_STOP) == 1)
				{
					try
					{
						splash = Splash.parse(jsonDoc.getJSONObject(JSON_SPLASH));
						splash.setBlocking(true);
					}
					catch (JSONException e)
					{
						RC.log(Log.ERROR, "Error parsing splash");
						RC.report(e);
					}
				}
				else if (jsonDoc.has(JSON_BANNED) && !jsonDoc.isNull(JSON_BANNED)) //we have been banned
				{
					// A non-null banned value skips all other parsing; onPostExecute turns a
					// non-empty message into onGetInitInfoError instead of a success.
					bannedMessage = jsonDoc.getString(JSON_BANNED);
				}
                else
                {

					// Each catalogue block follows one pattern: a bad element is logged and
					// dropped so the others survive, but a key that is present and not an array,
					// or a missing matching version key, throws to the outer catch and fails the
					// whole request.
					if (jsonDoc.has(JSON_CATEGORIES)) {
						JSONArray categorias = jsonDoc.getJSONArray(JSON_CATEGORIES);
						categories = new ArrayList<Category>();
						for (int i = 0; i < categorias.length(); i++) {
							try {
								categories.add(Category.parse(categorias.getJSONObject(i)));
							} catch (JSONException e) {
								RC.log(Log.ERROR, "Error parsing categories");
								RC.report(e);
							}
						}
						// Read only inside this block, so a version is recorded only when its list
						// arrived: categories plus cat_version 7 stores 7, while no categories
						// keeps -1.
						catVersion = jsonDoc.getInt(JSON_CAT_VERSION);
					}


					if (jsonDoc.has(JSON_TYPES)) {
						JSONArray types = jsonDoc.getJSONArray(JSON_TYPES);
						postTypes = new ArrayList<PostType>();
						for (int i = 0; i < types.length(); i++) {
							try {
								postTypes.add(PostType.parse(types.getJSONObject(i)));
							} catch (JSONException e) {
								RC.log(Log.ERROR, "Error parsing types");
								RC.report(e);
							}
						}
						typesVersion = jsonDoc.getInt(JSON_TYPES_VERSION);
					}

					if (jsonDoc.has(JSON_MEDALS)) {
						JSONArray medalItems = jsonDoc.getJSONArray(JSON_MEDALS);
						medals = new ArrayList<Medal>();
						for (int i = 0; i < medalItems.length(); i++) {
							try {
								medals.add(Medal.parse(medalItems.getJSONObject(i)));
							} catch (JSONException e) {
								RC.log(Log.ERROR, "Error parsing medals");
								RC.report(e);
							}
						}
						medalsVersion = jsonDoc.getInt(JSON_MEDALS_VERSION);
					}


					if (jsonDoc.has(JSON_FILTERS)) {
						JSONArray items = jsonDoc.getJSONArray(JSON_FILTERS);
						filters = new ArrayList<Filter>();
						for (int i = 0; i < items.length(); i++) {
							try {
								Filter filter = Filter.parse(items.getJSONObject(i));
								// Filter.parse can return null for an element; such filters are
								// dropped without being logged.
								if(filter != null)
									filters.add(filter);
							} catch (JSONException e) {
								RC.log(Log.ERROR, "Error parsing filters");
								RC.report(e);
							}
						}
						filtersVersion = jsonDoc.getInt(JSON_FILTERS_VERSION);
					}


					if (jsonDoc.has(JSON_SPLASH)) {
						try {
							splash = Splash.parse(jsonDoc.getJSONObject(JSON_SPLASH));
						} catch (JSONException e) {
							RC.log(Log.ERROR, "Error parsing splash");
							RC.report(e);
						}
					}



					// Any non-zero number counts as true, so 2 sets mustCreateProfile; a missing
					// or null key keeps false.
					if(jsonDoc.has(JSON_MUST_CREATE_PROFILE)&& !jsonDoc.isNull(JSON_MUST_CREATE_PROFILE))
						mustCreateProfile = jsonDoc.getInt(JSON_MUST_CREATE_PROFILE) != 0;

					if (jsonDoc.has(JSON_USER)) {
						try {
							user = LTMUser.parse(jsonDoc.getJSONObject(JSON_USER));
						} catch (JSONException e) {
							RC.log(Log.ERROR, "Error parsing user");
							RC.report(e);
						}
					}


					if(jsonDoc.has(JSON_HAS_NOTIFICATIONS))
					{
						try{
							// Only exactly 1 means true here, so 2 reads as false; a non-numeric
							// value is logged and leaves false.
							hasNotifications = jsonDoc.getInt(JSON_HAS_NOTIFICATIONS) == 1;
						} catch (JSONException e) {
							RC.log(Log.ERROR, "Error parsing has_notifications");
							RC.report(e);
						}
					}

					if(jsonDoc.has(JSON_FEATURED_POSTS))
					{
						featuredPosts = new ArrayList<Post>();
						JSONArray itemsJson = jsonDoc.getJSONArray(JSON_FEATURED_POSTS);
						for(int i = 0; i < itemsJson.length(); i++)
						{
							try
							{
								featuredPosts.add(Post.parse(itemsJson.getJSONObject(i)));
							}
							catch (JSONException e)
							{
								RC.log(Log.ERROR, "Error parsing init featured posts");
								RC.report(e);
							}
						}
					}

                    if(jsonDoc.has(JSON_FEATURES))
                    {
                        // The map is created before parsing, so a malformed app_features still
                        // yields a non-null map holding whatever keys were read before the error.
                        appFeatures = new SimpleArrayMap<String, Boolean>();
						try
						{
							JSONObject featuresJson = jsonDoc.getJSONObject(JSON_FEATURES);

							Iterator<String> keys = featuresJson.keys();

							while (keys.hasNext())
							{
								String key = keys.next();
								Object value = featuresJson.get(key);

								// org.json returns boxed values: Integer 0 gives false and 5 gives
								// true, String "0" gives false and any other string true, while
								// booleans, doubles and other types are skipped entirely.
								if (value instanceof Integer)
									appFeatures.put(key, ((int) value != 0));
								else if (value instanceof String)
									appFeatures.put(key, !(((String) value).equals("0")));
							}

						}
						catch (JSONException e)
						{
							RC.log(Log.ERROR, "Error parsing init app features");
							RC.report(e);
						}
                    }

					// A null current_draw is treated like an absent one and leaves currentDraw
					// null.
					if (jsonDoc.has(JSON_CURRENT_DRAW) && !jsonDoc.isNull(JSON_CURRENT_DRAW))
					{
						try
						{
							currentDraw = Draw.parse(jsonDoc.getJSONObject(JSON_CURRENT_DRAW));
						}
						catch (JSONException e)
						{
							RC.log(Log.ERROR, "Error parsing current_draw");
							RC.report(e);
						}
					}
                }

			} catch (JSONException e) {
				// Clearing success routes onPostExecute to onGetInitInfoError with error_message,
				// discarding everything parsed so far.
				success = false;
				RC.log(Log.ERROR, "Error parsing "+method);
				RC.report(e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		if (success) {
			// A non-empty ban message is reported as an error, and nothing is saved.
			if(!TextUtils.isEmpty(bannedMessage)) //we have been banned
				listener.onGetInitInfoError(bannedMessage);
			else {
				// A list is saved only when the reply carried it; a null list means no change and
				// the local copy is kept.
				if (categories != null)
					DbHelper.saveCategories(categories);

				if (postTypes != null)
					DbHelper.savePostTypes(postTypes);

				if (medals != null)
					DbHelper.saveMedals(medals);

				if (filters != null)
					DbHelper.saveFilters(filters);

				// Versions are written after the saves, so a save that throws leaves the older
				// version stored; apply() persists the edits asynchronously.
				SharedPreferences.Editor editor = AppApplication.getInstance().getSharedPreferences("versions", Context.MODE_PRIVATE).edit();
				if (catVersion != -1) {
					editor.putInt(JSON_CAT_VERSION, catVersion);
				}
				if (typesVersion != -1) {
					editor.putInt(JSON_TYPES_VERSION, typesVersion);
				}
				if (medalsVersion != -1)
					editor.putInt(JSON_MEDALS_VERSION, medalsVersion);
				if (filtersVersion != -1)
					editor.putInt(JSON_FILTERS_VERSION, filtersVersion);
				editor.apply();

				// getMedals and getPoints are inherited and are not filled by this class's
				// parsing.
				listener.gotInitInfo(user, splash, featuredPosts, hasNotifications, appFeatures, mustCreateProfile, currentDraw, getMedals(), getPoints());
			}
		}
		else {
			listener.onGetInitInfoError(error_message);
		}
	}

}
