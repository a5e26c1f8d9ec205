/*
 * Each row of the layout opens a dialog tagged with one of the DIALOG ids. onAcceptDialog uses
 * that tag to choose the presenter call, and the presenter answers through showChangeSuccess or
 * showDeleteSuccess. A typed nick waits in newNick until the server confirms it, because only then
 * is it written locally. Deleting the account asks for confirmation first, and its success dialog
 * leads back to the main screen. The AppStartTrace calls mark the onCreate, onStart and onResume
 * times under this class's name before the parent methods run.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.dialogs.InputAuxDialog;
import net.norderio.androidapps.ui.presenters.AccountPresenter;

/**
 * Account screen, open only to logged-in users: change the nick, the mail or the password, or
 * delete the account. New values are asked for in an InputAuxDialog and sent through
 * AccountPresenter.
 */
public class AccountActivity extends LTMActivity implements InputAuxDialog.InputAuxDialogListener {

    /**
     * Tags passed to InputAuxDialog and handed back to onAcceptDialog; they must stay distinct,
     * since they are the only way to tell the dialogs apart.
     */
    private static final String DIALOG_NICK = "change_nick", DIALOG_MAIL = "change_mail",
            DIALOG_PASSWORD = "change_password";

    /**
     * Built with the activity during field initialization, so it already exists before onCreate
     * and before any dialog can answer.
     */
    private final AccountPresenter presenter = new AccountPresenter(this);

    /**
     * The nick last sent to the server. It is saved locally only once the server accepts it.
     */
    private String newNick;

    public AccountActivity() {

        // Requiring login makes checkIfNeedsLogin finish the activity when no user is logged in.
        super.needsLogin = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Marks the create time for the Firebase Performance app start trace before the parent's
        // onCreate runs.
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.AccountActivity");

        super.onCreate(savedInstanceState);

        // Layout setup is skipped when the activity is finishing for lack of login.
        if (!checkIfNeedsLogin()) {

            setContentView(R.layout.activity_account);

            // Looked up after setContentView, since findViewById finds nothing before the layout
            // is set.
            rootView = findViewById(R.id.root_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            textView.setText(R.string.account_title);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            findViewById(R.id.change_nick).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing 0 as the second hint gives a single field, so input2 is not compared
                    // for the nick or the mail.
                    InputAuxDialog.newInstance(DIALOG_NICK, getSupportFragmentManager(),
                            R.string.account_change_nick, R.string.account_change_nick_text,
                            R.string.account_new_nick, 0, CustomEditText.TYPE_NAME, AccountActivity.this);
                }
            });

            findViewById(R.id.change_mail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputAuxDialog.newInstance(DIALOG_MAIL, getSupportFragmentManager(),
                            R.string.account_change_mail, R.string.account_change_mail_text,
                            R.string.account_new_mail, 0, CustomEditText.TYPE_EMAIL, AccountActivity.this);
                }
            });

            // The password is asked for twice.
            findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputAuxDialog.newInstance(DIALOG_PASSWORD, getSupportFragmentManager(),
                            R.string.account_change_password, R.string.account_change_password_text,
                            R.string.account_new_password, R.string.account_repeat_password,
                            CustomEditText.TYPE_PASSWORD, AccountActivity.this);
                }
            });

            // The deletion starts only on OK.
            findViewById(R.id.delete_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Not cancelable, so only OK or Cancel closes it; Cancel just dismisses it, as
                    // AlertDialog buttons do by default.
                    new AlertDialog.Builder(AccountActivity.this)
                            .setMessage(R.string.account_delete_confirm)
                            .setCancelable(false)
                            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends the delete request; the answer comes back through
                                    // showDeleteSuccess.
                                    presenter.deleteAccount();
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });

            // Logged only on the logged-in path, so a screen that closes at once is not counted.
            AppApplication.logScreen("Account");
        }
    }

    /**
     * Sends the value typed in one of the dialogs. A password that does not match its repetition
     * keeps the dialog open.
     */
    @Override
    public boolean onAcceptDialog(String id, String input1, String input2) {
        // An id that matches no case falls through to true, which closes the dialog without
        // sending any request.
        switch (id) {
            case DIALOG_NICK:
                // Kept before the request because the success callback receives only a flag, not
                // the nick: typing "newname" stores it here, and showChangeSuccess(true) saves it.
                newNick = input1;
                presenter.changeNick(input1);
                break;
            case DIALOG_MAIL:
                presenter.changeMail(input1);
                break;
            case DIALOG_PASSWORD:
                // An exact comparison: "secret1" against "secret2" shows the error, and nothing is
                // sent.
                if (!input1.equals(input2)) {
                    showError(R.string.error_passwords_not_match);
                    return false;
                }
                presenter.changePassword(input1);
                break;
        }
        return true;
    }

    /**
     * A changed nick is saved locally, as the profile screen does once the server accepts it.
     */
    public void showChangeSuccess(boolean nickChanged) {
        if (nickChanged) {
            // With false, nothing is saved locally; the confirmation dialog shows either way.
            UserDataSource.saveNick(newNick);
        }

        // Not cancelable; OK only dismisses it and leaves the user on this screen.
        new AlertDialog.Builder(this)
                .setMessage(R.string.account_changed)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The user is already logged out here. OK returns to the main screen with the logged-out tabs.
     * The date is shown as the server sends it; without one the deletion is reported as done.
     */
    public void showDeleteSuccess(String date) {
        new AlertDialog.Builder(this)
                .setMessage(date == null ? getString(R.string.account_deleted)
                        : getString(R.string.account_deleted_date, date))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent main = new Intent(AccountActivity.this, MainActivity.class);
                        // Asks MainActivity to rebuild its pages, now for a user who is logged
                        // out.
                        main.putExtra("refreshFragments", true);
                        startActivity(main);
                        // Closes the account screen, so back does not return to it.
                        finish();
                    }
                })
                .show();
    }

    /**
     * Nothing follows the medals on this screen, and any points passed in are not shown.
     */
    @Override
    public void onShownAllMedals(Points pointsToSend) { }

    @Override
    protected void onResume() {
        // Marks the resume time for the app start trace before the parent's onResume runs.
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.AccountActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        // Marks the start time for the app start trace before the parent's onStart runs.
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.AccountActivity");

        super.onStart();
    }
}
