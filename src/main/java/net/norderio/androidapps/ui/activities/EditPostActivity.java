/*
 * The presenter, built with the post id, sends the edited texts. It reports field errors back
 * through showErrorMessageField, and after a successful save the medal flow ends in
 * onShownAllMedals. There the points are put in the result intent and the screen finishes with
 * RESULT_OK.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.presenters.EditPostPresenter;

/**
 * Edits the title and description of one post, given by the extras "id", "title" and
 * "description". When the medals finish showing, it closes with a result so the caller reloads
 * the post.
 */
public class EditPostActivity extends LTMActivity {

    private EditPostPresenter presenter;

    private CustomEditText title;
    private CustomEditText description;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.EditPostActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_post);
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_text);
        toolbarTextView.setText(R.string.menu_edit);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing "id" extra gives -1, which the presenter receives unchanged.
        presenter = new EditPostPresenter(this, getIntent().getIntExtra("id", -1));

        // The fields start with the post's current texts.
        title = (CustomEditText) findViewById(R.id.title);
        description = (CustomEditText) findViewById(R.id.description);
        title.setText(getIntent().getStringExtra("title"));
        description.setText(getIntent().getStringExtra("description"));

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden while the sending dialog shows.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                // Sends the current contents of both fields; checking them is left to the
                // presenter, whose errors come back through showErrorMessageField.
                presenter.submit(title.getText(), description.getText());
            }
        });
    }

    /**
     * Only "title" and "description" are handled; any other field name is ignored.
     */
    public void showErrorMessageField(String field, String message) {
        // Both checks run, but a name can match at most one of them, so each call marks at most
        // one field.
        if (field.equals("title"))
            title.setError(message);

        if (field.equals("description"))
            description.setError(message);
    }

    /**
     * Returns the points under the "pendingPoints" extra. The caller reloads the post on any
     * result.
     */
    @Override
    public void onShownAllMedals(Points pointsToSend) {
        Intent intent = new Intent();
        // Put even when null, so callers must check the extra before showing any points.
        intent.putExtra("pendingPoints", pointsToSend);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.EditPostActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.EditPostActivity");
        super.onStart();
    }
}
