/*
 * Reads and writes the signed-in user's nick and token in the "user" preferences. A non-empty
 * token is the only sign of being logged in, and each reader checks it first: readToken returns ""
 * when logged out, and readNick returns null.
 */
package net.norderio.androidapps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.LTMUser;
import net.norderio.androidapps.utils.RC;

public class UserDataSource {
    public static boolean isLogged() {
        SharedPreferences shared = AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Only the token decides; a stored nick without a token still counts as logged out.
        return !shared.getString("token", "").isEmpty();
    }

    public static String readToken() {
        if (isLogged()) {
            SharedPreferences shared = AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
            return shared.getString("token", "");
        } else {
            return "";
        }
    }

    public static String readNick() {
        if (!isLogged()) {
            return null;
        }
        SharedPreferences shared = AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // When logged in but no nick is stored, this returns "" rather than null.
        return shared.getString("nick", "");
    }

    public static boolean me(String nick) {
        // && short-circuits, so a null nick is not dereferenced when logged out; when logged in, a
        // null nick throws NullPointerException.
        return isLogged() && nick.equals(readNick());
    }

    public static void saveUser(LTMUser user) {
        RC.log(Log.DEBUG, "UserDataSource: user saved.");
        SharedPreferences shared = AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Nick and token are written in one edit and applied together, so saving a user with a
        // non-empty token logs them in.
        shared.edit().putString("nick", user.getNick()).putString("token", user.getToken()).apply();
    }

    public static void saveNick(String nick) {
        RC.log(Log.DEBUG, "UserDataSource: nick saved.");
        SharedPreferences shared = AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Changes only the nick; the token, and so the logged-in state, is left as it was.
        shared.edit().putString("nick", nick).apply();
    }
}
