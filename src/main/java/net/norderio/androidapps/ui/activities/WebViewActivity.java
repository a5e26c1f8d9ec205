/*
 * Shows an HTML section in a WebView, with WebViewPresenter building the content for a numbered
 * section and pushing it back through loadData and setTitle. The section number comes from the
 * intent's "section" extra when present, or else from saved state. It is saved again in
 * onSaveInstanceState so it survives recreation.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import net.norderio.androidapps.R;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.presenters.WebViewPresenter;

public class WebViewActivity extends LTMActivity {

  private final WebViewPresenter webViewPresenter = new WebViewPresenter(this);
  /**
   * Stays 0 when neither the intent nor saved state supplies a value.
   */
  private int section;
  private Toolbar toolbar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

    AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.WebViewActivity");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    rootView = findViewById(R.id.root_view);
    // set the toolbar as default
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    if (savedInstanceState != null && savedInstanceState.containsKey("section")) {
      section = savedInstanceState.getInt("section");
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("section", section);
  }

  @Override protected void onResume() {

    AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.WebViewActivity");

    super.onResume();
    // The intent extra wins over the restored value; if the extra is absent, getIntExtra falls
    // back to the current section.
    if (getIntent() != null && getIntent().hasExtra("section")) section = getIntent().getIntExtra("section", section);
    webViewPresenter.loadSection(section);
  }

  @Override public void onShownAllMedals(Points pointsToGive) {}

  public void loadData(String html) {
    ((WebView) findViewById(R.id.webview)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  @Override public void setTitle(int title) {
    ((TextView) toolbar.findViewById(R.id.toolbar_text)).setText(title);
  }

  @Override protected void onStart() {

    AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.WebViewActivity");

    super.onStart();
  }
}
