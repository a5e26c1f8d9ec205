/*
 * Turns a deep-link string into an Intent for one of the app's screens, or records referral data
 * from it. getIntent first cuts an https URL or app-scheme URI down to its path. It then takes the
 * first matching path prefix, using getPostIdFromLink and getUserFromLink to pull out a post id or
 * nick. Referrer and tracking links only store or send data, and getIntent returns null for them.
 * copyDeeplink carries an incoming deep link, view action or shared stream over to another Intent.
 */
package net.norderio.androidapps.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.register.ReferrerRegisterParser;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.MainActivity;

public class DeepLinkingUtils {
    public static Intent getIntent(Context ctx, String uri) {
        RC.log(Log.DEBUG, "DeepLinkingUtils, getIntent: " + uri);
        // A null uri becomes empty, matches no prefix, and falls through to the final branch,
        // which opens MainActivity.
        if (uri == null) {
            uri = "";
        } else if (uri.startsWith("https://")) {
            uri = uri.replace("https://", "");
            if (uri.indexOf('/') > 0) {
                uri = uri.substring(uri.indexOf('/'));
            }
        } else if (uri.startsWith(ctx.getString(R.string.scheme) + "://")) {
            // Only "scheme:/" is removed, so one slash stays: "<scheme>://post/12" becomes
            // "/post/12".
            uri = uri.replace(ctx.getString(R.string.scheme) + ":/", "");
        }
        Intent intent = null;
        // The value after "/referrer/" goes into the "user" preferences under "referrer". intent
        // stays null, so the caller gets null.
        if (uri.startsWith("/referrer")) {
            String referrer = uri.replace("/referrer/", "");
            ctx.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
        } else if (uri.startsWith("/tracking")) {
            String referrer = uri.replace("/tracking/", "");
            // Drops a query string: "/tracking/abc?x=1" gives "abc". When '?' is absent (idx -1)
            // or first (idx 0), the whole string is used.
            int idx = referrer.indexOf('?');
            new ReferrerRegisterParser(null, referrer.substring(0, idx > 0 ? idx : referrer.length())).execute();
        } else if (uri.startsWith("/notifications")) {
            intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("tab", 2);
        } else if (uri.startsWith("/user")) {
            String nick = getUserFromLink(uri);
            intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("nick", nick);
        } else if (uri.startsWith("/post") || uri.matches("/.+-\\d+[.]html")) {
            // Can be -1, for example for "/post/12?x=1", which starts with "/post" but doesn't
            // fully match "/post/<digits>".
            int postId = getPostIdFromLink(uri);
            intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("postId", postId);
        } else if (uri.startsWith("/url")) {
            String url = uri.replace("/url/", "");
            url = Uri.decode(url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (uri.startsWith("/search") || uri.startsWith("/trending")) {
            //The deep link could be an android search
            String query;
            // Accepts "/trending/x", "/search/x" and "/search?q=x". Any other "/search…" form
            // passes through replace unchanged, so the whole path becomes the query. The query is
            // URL-decoded before it is stored.
            if (uri.startsWith("/trending")) {
                query = uri.replace("/trending/", "");
            } else {
                if (uri.startsWith("/search/")) {
                    query = uri.replace("/search/", "");
                } else {
                    query = uri.replace("/search?q=", "");
                }
            }
            intent = new Intent(ctx, MainActivity.class);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra("query", Uri.decode(query));
        } else if (uri.startsWith("/draw")) {
            intent = new Intent(ctx, DrawActivity.class);
        } else {
            // Any other link opens the main activity
            intent = new Intent(ctx, MainActivity.class);
        }
        return intent;
    }

    /**
     * matches() must cover the whole string: the exact "/post/<digits>" form is tried first, then
     * "/<slug>-<digits>.html", and -1 means neither matched. A digit run too large for an int
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static int getPostIdFromLink(String uri) {
        int postId;
        Pattern postPattern = Pattern.compile("/post/(\\d+)");
        Matcher matcher = postPattern.matcher(uri);
        if (matcher.matches()) {
            postId = Integer.parseInt(matcher.group(1));
        } else {
            postPattern = Pattern.compile("/.+-(\\d+)[.]html");
            matcher = postPattern.matcher(uri);
            if (matcher.matches()) {
                postId = Integer.parseInt(matcher.group(1));
            } else {
                postId = -1;
            }
        }
        return postId;
    }

    /**
     * Removes every "/user/" occurrence: "/user/ana" gives "ana", while a bare "/user" comes back
     * unchanged.
     */
    public static String getUserFromLink(String uri) {
        return uri.replace("/user/", "");
    }

    /**
     * Checks if the intent has a deep link and copies it to the new one
     *
     * @return 1 if the extras were copied, 2 for a view action, 3 for a send action, 0 otherwise
     */
    public static int copyDeeplink(Intent localIntent, Intent newIntent) {
        // A "deeplink" extra wins over the action: all extras are copied even if the action is
        // VIEW or SEND. When no case applies, newIntent is left untouched.
        int result = 0;
        if (localIntent.hasExtra("deeplink")) {
            newIntent.putExtras(localIntent.getExtras());
            result = 1;
        } else if (Intent.ACTION_VIEW.equals(localIntent.getAction())) {
            newIntent.setAction(Intent.ACTION_VIEW);
            newIntent.setData(localIntent.getData());
            result = 2;
        } else if (Intent.ACTION_SEND.equals(localIntent.getAction())) {
            newIntent.setAction(Intent.ACTION_SEND);
            newIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) localIntent.getParcelableExtra(Intent.EXTRA_STREAM));
            result = 3;
        }
        return result;
    }
}
