/*
 * Shows one of three static sections in a web view. loadSection shows a loading dialog, requests
 * the section's HTML from SectionParser by name, logs the screen and sets the title. loadComplete
 * hides the dialog and loads the HTML.
 */
package net.norderio.androidapps.ui.presenters;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.net.SectionParser;
import net.norderio.androidapps.ui.activities.WebViewActivity;

public class WebViewPresenter implements SectionParser.SectionListener {

    public static final int SECTION_TERMS = 0;
    public static final int SECTION_PRIVACY = 1;
    public static final int SECTION_ABOUT = 2;

    private final WebViewActivity activity;

    public WebViewPresenter(WebViewActivity activity) {
        this.activity = activity;
    }

    public void loadSection(int section) {
        activity.showLoadDialog(R.string.generic_loading);
        // Any section value other than the three constants shows the dialog but starts no request
        // and sets no title.
        switch (section) {
            case SECTION_TERMS: {
                new SectionParser(this, "terms").execute();
                AppApplication.logScreen("Terms");
                activity.setTitle(R.string.generic_legal_conditions);
                break;
            }
            case SECTION_PRIVACY: {
                new SectionParser(this, "privacy").execute();
                AppApplication.logScreen("Privacy");
                activity.setTitle(R.string.generic_privacy);
                break;
            }
            case SECTION_ABOUT: {
                new SectionParser(this, "about").execute();
                AppApplication.logScreen("About us");
                activity.setTitle(R.string.more_about_us);
                break;
            }
        }
    }

    @Override
    public void loadComplete(String html) {
        activity.hideLoadDialog();

        activity.loadData(html);
    }

    @Override
    public void loadError(String msg) {
        // The loading dialog is not hidden here, unlike in loadComplete.
        activity.showError(msg, true);
    }
}
