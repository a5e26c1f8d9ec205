/*
 * Shows the More tab as a fixed list of entries. onCreateView makes this fragment the click
 * listener of every id in ENTRIES. onResume decides visibility again each time the tab comes back,
 * so a login, logout or feature change shows up on return. onClick picks the action by view id:
 * most go to MorePresenter, notification settings starts its activity directly, and language opens
 * a dialog built here.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.ui.presenters.MorePresenter;
import net.norderio.androidapps.ui.presenters.WebViewPresenter;

/**
 * The "More" tab: one entry per MorePresenter action, plus the notification settings. Entries that
 * need a logged user (account, notification settings, logout, and invite, whose link carries the
 * nick), or a feature that is off, are hidden.
 */
public class MoreFragment extends LTMFragment implements View.OnClickListener {

    /**
     * Every id must exist in fragment_more, or findViewById returns null and setOnClickListener
     * throws. An id added here also needs a case in onClick, or clicking it does nothing.
     */
    private static final int[] ENTRIES = {R.id.more_account, R.id.more_notifications_settings, R.id.more_invite,
            R.id.more_saved_posts, R.id.more_explore, R.id.more_ranking, R.id.more_points, R.id.more_rewards,
            R.id.more_draw, R.id.more_language, R.id.more_contact, R.id.more_terms, R.id.more_privacy,
            R.id.more_about_us, R.id.more_about_this, R.id.more_logout};

    /**
     * Created with the fragment itself, before any view exists, so it lives as long as the
     * fragment and not just the view.
     */
    private final MorePresenter presenter = new MorePresenter(this);

    public MoreFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated again on every call, unlike LoginFragment, so the listeners are set on the new
        // views each time.
        rootView = inflater.inflate(R.layout.fragment_more, container, false);

        for (int entry : ENTRIES) {
            rootView.findViewById(entry).setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume rather than once, because login state can change while another
        // screen is on top.
        boolean logged = UserDataSource.isLogged();
        showEntry(R.id.more_account, logged);
        showEntry(R.id.more_notifications_settings, logged);
        showEntry(R.id.more_invite, logged);
        // GONE also removes the entry's space. Language, contact, terms, privacy, about us and
        // about this are never hidden here.
        showEntry(R.id.more_saved_posts, AppApplication.isFeatureActive("saved_posts"));
        showEntry(R.id.more_explore, AppApplication.isFeatureActive("navigation"));
        showEntry(R.id.more_ranking, AppApplication.isFeatureActive("rankings"));
        showEntry(R.id.more_points, AppApplication.isFeatureActive("points"));
        showEntry(R.id.more_rewards, AppApplication.isFeatureActive("rewards"));
        showEntry(R.id.more_draw, AppApplication.isFeatureActive("draws"));
        showEntry(R.id.more_logout, logged);
    }

    private void showEntry(int entry, boolean show) {
        rootView.findViewById(entry).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // A view id with no case here is ignored.
        switch (view.getId()) {
            case R.id.more_account:
                presenter.account();
                break;
            case R.id.more_notifications_settings:
                startActivity(new Intent(getActivity(), NotificationsSettingsActivity.class));
                break;
            case R.id.more_invite:
                presenter.invite();
                break;
            case R.id.more_saved_posts:
                presenter.savedPosts();
                break;
            case R.id.more_explore:
                presenter.explore();
                break;
            case R.id.more_ranking:
                presenter.ranking();
                break;
            case R.id.more_points:
                presenter.points();
                break;
            case R.id.more_rewards:
                presenter.rewards();
                break;
            case R.id.more_draw:
                presenter.draw();
                break;
            case R.id.more_language:
                chooseLanguage();
                break;
            case R.id.more_contact:
                presenter.contact();
                break;
            case R.id.more_terms:
                presenter.startWebView(WebViewPresenter.SECTION_TERMS);
                break;
            case R.id.more_privacy:
                presenter.startWebView(WebViewPresenter.SECTION_PRIVACY);
                break;
            case R.id.more_about_us:
                presenter.startWebView(WebViewPresenter.SECTION_ABOUT);
                break;
            case R.id.more_about_this:
                presenter.aboutThis();
                break;
            case R.id.more_logout:
                presenter.logout(getActivity());
                break;
        }
    }

    /**
     * Offers the languages of R.array.locales, each named in itself. Choosing the current one
     * changes nothing; another one goes through MorePresenter.changeLang, which restarts the app.
     */
    private void chooseLanguage() {
        // Each entry is a language code given to new Locale, and is compared with getLanguage() of
        // the app's current locale.
        final String[] locales = getResources().getStringArray(R.array.locales);
        String current = LocaleHelper.getLocale(getActivity()).getLanguage();

        // For example, with locales {"en","es"} and current "es", names becomes
        // {"English","español"} and checked becomes 1. If current is not in the list, checked
        // stays -1 and the dialog shows no row as selected.
        String[] names = new String[locales.length];
        int checked = -1;
        for (int i = 0; i < locales.length; i++) {
            Locale locale = new Locale(locales[i]);
            names[i] = locale.getDisplayLanguage(locale);
            if (locales[i].equals(current))
                checked = i;
        }

        // This is a final copy of checked, which the anonymous listener below can read.
        final int currentPosition = checked;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.more_language)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on any choice. Picking the checked row does nothing;
                        // with checked at -1, every row leads to changeLang. The null check skips
                        // the change if the fragment has been detached while the dialog was open.
                        dialog.dismiss();
                        if (which != currentPosition && getActivity() != null)
                            presenter.changeLang(getActivity(), locales[which]);
                    }
                })
                .setNegativeButton(R.string.generic_cancel, null)
                .show();
    }
}
