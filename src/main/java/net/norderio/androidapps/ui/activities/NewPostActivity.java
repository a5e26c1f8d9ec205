package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.fragments.templates.NewPostFragment;
import net.norderio.androidapps.utils.FlavourUtils;
import net.norderio.androidapps.utils.RC;

/**
 * Compose screen whose layout and fragment depend on the PostType passed as the "postType" extra.
 */
public class NewPostActivity extends LTMActivity {

    private NewPostFragment newPostFragment;

    public NewPostActivity() {

        // Set in the constructor so LTMActivity's login checks already apply in onCreate and
        // onResume.
        super.needsLogin = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui."
            + "activities.NewPostActivity");

        super.onCreate(savedInstanceState);

        RC.log(Log.DEBUG, "NewPostActivity onCreate");

        if (checkIfNeedsLogin()) {

            finish();

        } else {

            PostType type = getIntent().getParcelableExtra("postType");

            // A missing type is reported and the screen closes.
            if (type == null) {

                RC.report(new Throwable("NewPostActivity with postType = null"));
                finish();

            } else {

                // Home must not finish directly, because onBackPressed may first ask about the
                // draft.
                finishOnBackPress = false;

                // The content view comes from the type's template, and the returned fragment
                // receives the later callbacks.
                newPostFragment = FlavourUtils.setNewPostContentView(this, type.getTemplate());

                rootView = findViewById(R.id.root_view);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
                textView.setText(type.getName());

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                AppApplication.logScreen("Publish");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        RC.log(Log.DEBUG, "NewPostActivity onRequestPermissionsResult");

        newPostFragment.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RC.log(Log.DEBUG, "NewPostActivity onActivityResult");

        newPostFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // A true result asks whether to keep the draft; false leaves the screen open.
        if (newPostFragment.onBackPressed()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false);
            builder.setMessage(R.string.publish_exit_confirm);

            // Cancel only closes the dialog, and editing continues.
            builder.setNeutralButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // "No" discards the images and clears the "draft" preferences.
                    newPostFragment.deleteImages();

                    finish();

                    getSharedPreferences("draft", Context.MODE_PRIVATE).edit().clear().apply();
                }
            });

            builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // "Yes" saves the draft before closing.
                    newPostFragment.saveDraft();

                    finish();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui."
            + "activities.NewPostActivity");

        RC.log(Log.DEBUG, "NewPostActivity onResume");

        super.onResume();
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {
        Intent intent = new Intent();
        intent.putExtra("pendingPoints", pointsToSend);

        // Result 345 with the "pendingPoints" extra passes the points back to the caller before
        // closing.
        setResult(C.RESULT_RELOAD_TIMELINE, intent);
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui."
            + "activities.NewPostActivity");

        super.onStart();
    }
}
