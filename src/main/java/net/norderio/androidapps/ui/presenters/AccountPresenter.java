/*
 * Runs the account changes (nick, mail, password and deletion) one request at a time through
 * ManageAccountParser, and reports progress and results to AccountActivity. Each request sets
 * requestPending, shows a load dialog and logs an event. Calls made while a request is pending are
 * ignored. The parser callbacks clear the flag. A deletion first chains into a LogoutParser
 * logout, then the local LoginPresenter.logOut, and only then is the deletion date shown.
 */
package net.norderio.androidapps.ui.presenters;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.login.LogoutParser;
import net.norderio.androidapps.data.net.user.ManageAccountParser;
import net.norderio.androidapps.ui.activities.AccountActivity;

public class AccountPresenter extends LTMPresenter implements LogoutParser.LogoutParserListener, ManageAccountParser.ManageAccountListener {
    AccountActivity activity;
    /**
     * Set when any request starts and cleared on change success, change error or logout
     * completion; a call while it is true does nothing.
     */
    boolean requestPending = false;

    /**
     * nick is non-null only while a nick change is in flight, so the success handler can tell it
     * apart from the mail and password changes.
     */
    String nick, deleteDate;

    public AccountPresenter(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void reload() {
        //We currently don't reload anything here
    }

    public void changeNick(String newNick) {
        if (!requestPending) {
            requestPending = true;
            nick = newNick;
            parser = new ManageAccountParser(this, "user/changenick", newNick); //Text required: newNick
            parser.execute();

            activity.showLoadDialog(R.string.generic_loading);

            AppApplication.logEvent("Account", "Change nick");
        }
    }

    public void changeMail(String newMail) {
        if (!requestPending) {
            requestPending = true;
            parser = new ManageAccountParser(this, "user/changemail", newMail); //With text: newMail
            parser.execute();

            activity.showLoadDialog(R.string.generic_loading);

            AppApplication.logEvent("Account", "Change mail");
        }
    }

    public void changePassword(String newPass) {
        if (!requestPending) {
            requestPending = true;
            parser = new ManageAccountParser(this, "user/changepassword", newPass); //With text: newPass
            parser.execute();

            activity.showLoadDialog(R.string.generic_loading);

            AppApplication.logEvent("Account", "Change password");
        }
    }

    public void deleteAccount() {
        if (!requestPending) {
            requestPending = true;
            parser = new ManageAccountParser(this, "user/cancelaccount", null); //Without text
            parser.execute();

            activity.showLoadDialog(R.string.generic_loading);

            AppApplication.logEvent("Account", "Delete account");
        }
    }

    @Override
    public void onChangeSuccess() {
        requestPending = false;
        parser = null;

        activity.hideLoadDialog();
        // The flag is true only for a nick change; nick is reset so the next change is not taken
        // for one.
        activity.showChangeSuccess(nick != null);
        nick = null;
    }

    @Override
    public void onChangeError(String error) {
        requestPending = false;
        parser = null;
        nick = null; //We no longer change the nick

        activity.showError(error);
    }

    @Override
    public void onDeleteAccount(String date) {
        // requestPending stays true until the logout finishes, so no other change can start in
        // between.
        parser = null;

        //Execute a logout
        deleteDate = date;
        new LogoutParser(this).execute();
    }

    @Override
    public void onLogoutComplete() {
        activity.hideLoadDialog();
        requestPending = false;
        LoginPresenter.logOut();

        activity.showDeleteSuccess(deleteDate);
    }

    @Override
    public void onLogoutError(String error) {
        // A failed logout is handled as a completed one, so the local logout and the deletion
        // message still happen.
        this.onLogoutComplete();
    }
}
