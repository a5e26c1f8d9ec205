/*
 * Reuses WebViewActivity for the about page. It names the section in its own intent before the
 * parent's onCreate runs, then adds a header with the app version above the web content.
 */
package net.norderio.androidapps.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.presenters.WebViewPresenter;
import net.norderio.androidapps.utils.RC;

/**
 * "About" screen: the app name and version above the about section, which is loaded and shown
 * exactly as WebViewActivity shows it.
 */
public class AboutThisActivity extends WebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // WebViewActivity loads the section named in the intent on every resume.
        getIntent().putExtra("section", WebViewPresenter.SECTION_ABOUT);

        // Runs only after the extra is set, so the parent sees the about section from its first
        // use.
        super.onCreate(savedInstanceState);

        // Stays "" if the package info cannot be read.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The user-facing version string, which is formatted into R.string.about_version
            // below.
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reported and then ignored, so the screen still opens with an empty version in the
            // header.
            RC.report(e);
        }

        // The header goes right under the toolbar, above the web view.
        View header = LayoutInflater.from(this).inflate(R.layout.partial_about_this, (ViewGroup) rootView, false);
        ((TextView) header.findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
        ((ViewGroup) rootView).addView(header, 1);
    }
}
