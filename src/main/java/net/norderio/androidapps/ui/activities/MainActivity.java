/*
 * Hosts the app's main tabbed screen: a ViewPager of Featured, Timeline, notification, profile and
 * options pages driven by a bottom MainBar, a search view in the toolbar, and a floating menu that
 * starts new posts by type. onCreate builds all of this only once the app is initialized, and the
 * lifecycle methods then register a broadcast receiver, show a splash or the pending medals and
 * points, and route the current intent through handleIntent. Results from child screens,
 * purchases, permissions and presenters come back through onActivityResult and listener callbacks,
 * which fan each update out to whichever pager fragments and floating search fragment exist at
 * that moment, since any of them may not be created yet.
 */
package net.norderio.androidapps.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.EnumSet;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.C;
import net.norderio.androidapps.FirebaseTokenRegisterer;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.ReportInAppPurchaseParser;
import net.norderio.androidapps.data.storage.DbHelper;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.definition.VoteResults;
import net.norderio.androidapps.receivers.OpenPushNotificationReceiver;
import net.norderio.androidapps.ui.FloatingFragmentsManager;
import net.norderio.androidapps.ui.FragmentStack;
import net.norderio.androidapps.ui.adapters.MainPagerAdapter;
import net.norderio.androidapps.ui.custom_views.CustomSearchView;
import net.norderio.androidapps.ui.custom_views.MainBar;
import net.norderio.androidapps.ui.dialogs.SpinnerAuxDialog;
import net.norderio.androidapps.ui.presenters.CommonPostActionsPresenter;
import net.norderio.androidapps.ui.presenters.FollowPresenter;
import net.norderio.androidapps.ui.presenters.ImagesPresenter;
import net.norderio.androidapps.utils.DeepLinkingUtils;
import net.norderio.androidapps.utils.RC;
import net.norderio.androidapps.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the main screen it is the listener for the purchase report parser and for the
 * spinner dialog used when a shared photo arrives; most fields stay null when the inherited
 * appNotInitialized flag is set, which is why the later methods check them before use.
 */
public class MainActivity extends ActionsTunnelActivity implements ReportInAppPurchaseParser.ReportInAppPurchaseListener, SpinnerAuxDialog.SpinnerAuxDialogListener {
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Owns the stack of floating fragments shown over the pager (search results among them) and
     * gets the first chance at back presses.
     */
    private FloatingFragmentsManager fragmentsManager;
    private FragmentStack fragmentStack;
    private MainBar mainBar;
    private FloatingActionMenu newPostMenu;
    /**
     * Created only in the initialized path of onCreate, so onStart and onStop register and
     * unregister it only when it exists.
     */
    private MainActivityReceiver receiver;

    private CommonPostActionsPresenter commonPostActionsPresenter;
    private FollowPresenter followPresenter;
    private Toolbar toolbar;
    /**
     * Remembers the last title given to setActionBarOptions so onCreateOptionsMenu can reapply it
     * after the menu, and with it the search view, is rebuilt.
     */
    private String actionBarText;
    private CustomSearchView searchView;

    /**
     * Holds a photo shared into the app from the moment the post type dialog is shown until
     * onAcceptSpinnerDialog passes it to the new post screen and clears it.
     */
    private Uri attachedPhotoUri;

    /**
     * Index of the pager page last reported by onPageSelected; starts at 0 to match the
     * mainBar.selectItem(0) call in onCreate, and lets a tap on the tab already shown scroll that
     * list to the top.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's creation time to the Firebase Performance app start trace;
        // onStart and onResume report the matching later stages.
        AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.MainActivity");
        RC.log(Log.DEBUG, "MainActivity onCreate");

        super.onCreate(savedInstanceState);

        // When the inherited appNotInitialized flag is set nothing below runs, so views,
        // presenters, adapter and receiver all stay null for this instance.
        if (!appNotInitialized) {
            finishOnBackPress = false;

            // Only constructed for whatever its constructor starts; no reference to it is kept.
            new FirebaseTokenRegisterer(this);

            setContentView(R.layout.activity_main);
            rootView = findViewById(R.id.root_view);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            commonPostActionsPresenter = new CommonPostActionsPresenter(this);
            followPresenter = new FollowPresenter(this);

            mainBar = (MainBar) findViewById(R.id.mainBar);
            mainBar.setListener(new MainBar.MainBarListener() {
                @Override
                public void onItemClicked(int item) {
                    // currentPage still holds the previous page here because onPageSelected
                    // updates it only after this handler has run, so a tap on the visible tab
                    // scrolls its list to the top instead of only reselecting it; items 3 and 4
                    // only switch page.
                    switch (item) {
                        case 0:
                            // Featured
                            if (currentPage == 0 && pagerAdapter.getFragmentFeatured() != null) {
                                pagerAdapter.getFragmentFeatured().goToTop();
                            }
                            break;
                        case 1:
                            // Timeline
                            if (currentPage == 1 && pagerAdapter.getFragmentTimeline() != null) {
                                pagerAdapter.getFragmentTimeline().goToTop();
                            }
                            break;
                        case 2:
                            // Notifications
                            if (currentPage == 2 && pagerAdapter.getFragmentNotifications() != null) {
                                pagerAdapter.getFragmentNotifications().goToTop();
                            }
                            break;
                    }

                    // Always switches page with smooth scrolling, which in turn fires
                    // onPageSelected for the page-specific setup.
                    viewPager.setCurrentItem(item, true);
                }
            });

            // The login state read once here decides both the tab bar's layout and which pages the
            // adapter is built with; it is rebuilt later in handleIntent when refreshFragments is
            // sent.
            boolean isLogged = UserDataSource.isLogged();
            mainBar.selectItem(0);
            mainBar.setUserLogged(isLogged);

            // Use the user preferences to check how many times the app has been launched.
            // After a few times hide the tabbar labels.

            SharedPreferences prefsLaunches = getSharedPreferences("user", Context.MODE_PRIVATE);
            int launches = prefsLaunches.getInt("launchesCount", 0);

            // The counter stops at 30: launches 1 through 30 read 0 to 29 and write 1 to 30, and
            // from the launch that reads 30 onward nothing is written and the labels are hidden
            // every time.
            if (launches < 30) {
                SharedPreferences.Editor preferencesEditor = getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                preferencesEditor.putInt("launchesCount", launches + 1).apply();
            } else {
                mainBar.hideLabels();
            }

            AppApplication.logScreen("Featured");

            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), isLogged);
            viewPager = (ViewPager) findViewById(R.id.posts_fragment_container);
            viewPager.setAdapter(pagerAdapter);
            // Every page change runs this listener, which keeps the tab bar, the analytics screen
            // name, the new post button visibility and the app bar elevation in step with the page
            // shown.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mainBar.selectItem(position);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Resets the app bar to 4 density-scaled pixels on every page change (8 px
                        // at density 2) before the switch below flattens it for the pages that
                        // want no shadow.
                        findViewById(R.id.app_bar).setElevation(4 * AppApplication.getScreenDensity());
                    }

                    switch (position) {
                        case 0:
                            // Featured
                            AppApplication.logScreen("Featured");
                            newPostMenu.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            // Timeline
                            AppApplication.logScreen("Timeline");
                            newPostMenu.setVisibility(View.VISIBLE);

                            // The Timeline page drops the shadow only for a logged user following
                            // at least 10 accounts; with 9 or fewer, or when logged out, the
                            // 4-unit elevation set above stays.
                            if (UserDataSource.isLogged() && AppApplication.getNumberFollowing() >= 10) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    findViewById(R.id.app_bar).setElevation(0);
                                }
                            }

                            if (pagerAdapter.getFragmentTimeline() != null) {
                                // Asks an existing Timeline fragment to recompute its layout each
                                // time it becomes visible; nothing happens if the fragment hasn't
                                // been created.
                                pagerAdapter.getFragmentTimeline().invalidateLayout();
                            }

                            break;
                        case 2:
                            // Notifications
                            if (UserDataSource.isLogged()) {
                                AppApplication.logScreen("Notifications");
                                newPostMenu.setVisibility(View.VISIBLE);
                                // Visiting the notifications page while logged in clears the
                                // unread badge.
                                mainBar.notificationBadge(false);
                            } else {
                                AppApplication.logScreen("Profile/me/nologged");
                                newPostMenu.setVisibility(View.GONE);
                            }

                            break;
                        case 3:
                            // Profile
                            if (UserDataSource.isLogged()) {
                                AppApplication.logScreen("Profile/me");
                                newPostMenu.setVisibility(View.VISIBLE);

                                if (pagerAdapter.getFragmentProfile() != null) {
                                    // If the profile fragment already exists it is told directly
                                    // that it was selected; otherwise the "refreshProfile" flag in
                                    // the default preferences is left set for later.
                                    pagerAdapter.getFragmentProfile().onSelected();
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("refreshProfile", true).apply();
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    findViewById(R.id.app_bar).setElevation(0);
                                }
                            } else {
                                AppApplication.logScreen("More options");
                                newPostMenu.setVisibility(View.GONE);
                            }

                            break;
                        case 4:
                            // More options
                            AppApplication.logScreen("More options");
                            newPostMenu.setVisibility(View.GONE);

                            break;
                    }

                    // Updated last so the MainBar click handler above compares against the page
                    // that was shown before the tap.
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            fragmentStack = new FragmentStack();
            // The floating fragments manager shares the pager, tab bar and fragment stack with
            // this activity and is what getFFM returns.
            fragmentsManager = new FloatingFragmentsManager(this, viewPager, mainBar, fragmentStack);

            // Shows the badge from the launching intent at once; handleIntent later reads and
            // removes the same extra on the first resume.
            mainBar.notificationBadge(getIntent().getBooleanExtra("hasNotifications", false));

            // Log out from facebook.com if there is a token but the user is not logged in the app.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean tokenExists = (accessToken != null);

            // A leftover Facebook access token without an app login is cleared so the two sessions
            // never disagree; onResume repeats this check.
            if (tokenExists && !UserDataSource.isLogged()) {
                LoginManager.getInstance().logOut();
            }

            receiver = new MainActivityReceiver();

            newPostMenu = (FloatingActionMenu) rootView.findViewById(R.id.new_post_menu);
            // For that single application package the menu uses the static fab drawable and turns
            // off the icon animation.
            if (AppApplication.getContext().getPackageName().equals("com.example.customapp")) {
                newPostMenu.getMenuIconView().setImageResource(R.drawable.fab);
                newPostMenu.setIconAnimated(false);
            }
            // Adds one mini button per post type the user can publish, in the order the database
            // returns them, each labelled with the type's name and loaded with its icon at 20
            // density-scaled pixels.
            ArrayList<PostType> postTypes = DbHelper.readPostTypes(this, true);
            int iconSize = (int)(20 * AppApplication.getScreenDensity());

            for (final PostType postType : postTypes) {
                if (postType.canPublish()) {
                    FloatingActionButton menuItem = new FloatingActionButton(this);
                    menuItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    menuItem.setButtonSize(FloatingActionButton.SIZE_MINI);
                    menuItem.setColorNormalResId(R.color.icon);
                    menuItem.setColorPressedResId(R.color.icon);
                    menuItem.setColorRippleResId(R.color.icon);
                    menuItem.setLabelText(postType.getName());
                    postType.getIcon().fillWithPicasso(menuItem, iconSize, iconSize, EnumSet.noneOf(Picture.Flag.class), null);
                    menuItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes the menu without animation before deciding whether to open
                            // the editor, the draft dialog or the login chooser.
                            newPostMenu.close(false);
                            startNewPost(postType);
                        }
                    });

                    newPostMenu.addMenuButton(menuItem);
                }
            }
        }
    }

    /**
     * Shows a splash dialog at most once per id: with a stored lastSplashId of 3, a splash with id
     * 5 is shown and 5 is stored, after which ids 4 and 5 are skipped; a null splash does nothing.
     */
    private void showSplash(final Splash splash) {
        if (splash != null) {
            SharedPreferences prefs = getSharedPreferences("install", Context.MODE_PRIVATE);
            final int lastSplashId = prefs.getInt("lastSplashId", 0);

            if (splash.getId() > lastSplashId) {
                WebView webView = new WebView(this);
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The splash content is HTML rendered in a transparent WebView so the dialog's own
                // background shows through.
                webView.loadData(splash.getContent(), "text/html; charset=utf-8", "UTF-8");
                webView.setBackgroundColor(Color.TRANSPARENT);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(webView);
                // Not cancelable, so the dialog only closes through its buttons.
                builder.setCancelable(false);

                // The call-to-action button appears only when the splash carries an app URL, which
                // is resolved into an in-app intent; if no intent can be built the tap does
                // nothing.
                if (splash.getAppUrl() != null) {
                    builder.setPositiveButton(splash.getCallToAction(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = DeepLinkingUtils.getIntent(MainActivity.this, splash.getAppUrl());
                            if (intent != null)
                                startActivity(intent);
                        }
                    });
                }

                builder.setNegativeButton(R.string.generic_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Medals and points shown at startup are deferred while a splash is up and
                        // appear after the close button, since onStart skips them when a splash is
                        // present.
                        medalsManager.showMedals(AppApplication.getInitMedals(), null);
                        UIUtils.showPoints(AppApplication.getInitPoints(), MainActivity.this);
                    }
                });

                builder.show();

                // The id is stored once the dialog is shown, not when it is closed, so the splash
                // is not repeated even if the user never presses a button.
                prefs.edit().putInt("lastSplashId", splash.getId()).apply();
                AppApplication.logScreen("Splash/" + splash.getId());
            }
        }
    }

    /**
     * Builds the toolbar menu and wires the search view so the toolbar alternates between the logo
     * or title and the search field.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search_action);
        searchView = (CustomSearchView) MenuItemCompat.getActionView(searchItem);

        // Points the search view at this activity's searchable configuration, so submitted queries
        // come back as ACTION_SEARCH intents handled in handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), MainActivity.class)));
        // Lets the expanded search field take the full width of the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        CustomSearchView.CustomSearchAutoComplete textSearchView = (CustomSearchView.CustomSearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (textSearchView != null) {
            textSearchView.setDropDownBackgroundResource(android.R.color.white);
        }

        ((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(ContextCompat.getColor(this, R.color.actionBarText));
        ((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(ContextCompat.getColor(this, R.color.actionBarText));

        searchView.setOnSuggestionListener(new CustomSearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Picking a suggestion copies column 1 of the suggestion cursor row into the field
                // without submitting; returning true stops the default handling.
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                searchView.setQuery(cursor.getString(1), false);

                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both toolbar views are looked up each time and may be missing from the layout,
                // so each one is checked before it is hidden.
                if (findViewById(R.id.toolbar_logo) != null) {
                    findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
                }

                if (findViewById(R.id.toolbar_text) != null) {
                    findViewById(R.id.toolbar_text).setVisibility(View.GONE);
                }

                // When the search results fragment is on top, reopening the field shows its
                // current query; the adapter is taken off while setQuery runs so putting the text
                // back doesn't bring up the suggestions list, and is reattached afterwards.
                if (getFFM().fragmentSearchOnStackTop()) {
                    // Restore the current search query with the suggestions adapter detached.
                    CursorAdapter cursorAdapter = searchView.getSuggestionsAdapter();
                    searchView.setSuggestionsAdapter(null);
                    searchView.setQuery(getFFM().getFragmentSearch().getQuery(), false);
                    searchView.setSuggestionsAdapter(cursorAdapter);
                }
            }
        });

        searchView.setOnCloseListener(new CustomSearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // On close, a non-empty title wins over the logo; when the title is empty or
                // missing the logo is shown if present. Returning false keeps the search view's
                // own close behavior.
                if (findViewById(R.id.toolbar_text) != null && !((TextView)findViewById(R.id.toolbar_text)).getText().toString().isEmpty()) {
                    findViewById(R.id.toolbar_text).setVisibility(View.VISIBLE);
                } else {
                    if (findViewById(R.id.toolbar_logo) != null) {
                        findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
                    }
                }

                return false;
            }
        });

        // Reapplies the stored title to the new toolbar views; this also clears and collapses the
        // search view just created.
        setActionBarOptions(actionBarText);

        return true;
    }

    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.MainActivity");
        RC.log(Log.DEBUG, "MainActivity onStart");
        super.onStart();

        // The receiver is registered only while the activity is started, so marks and close
        // requests sent while it is stopped are not received.
        if (receiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MainActivityReceiver.ACTION_MARK_NOTIFICATIONS);
            intentFilter.addAction(MainActivityReceiver.ACTION_CLOSE_APP);
            registerReceiver(receiver, intentFilter);
        }

        // A splash extra is shown once and removed so a later onStart doesn't show it again;
        // without a splash the startup medals and points are shown right away instead.
        if (getIntent() != null && getIntent().hasExtra("splash")) {
            showSplash((Splash) getIntent().getParcelableExtra("splash"));
            getIntent().removeExtra("splash");
        } else {
            medalsManager.showMedals(AppApplication.getInitMedals(), null);
            UIUtils.showPoints(AppApplication.getInitPoints(), this);
        }
    }

    @Override
    public void onStop() {
        RC.log(Log.DEBUG, "MainActivity onStop");
        super.onStop();

        // Unregisters the receiver registered in onStart; both calls use the same null check, so
        // the pair stays balanced.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDestroy() {
        RC.log(Log.DEBUG, "MainActivity onDestroy");
        super.onDestroy();

        // Lets the floating fragments manager release its own state before the references to it
        // and the pager are dropped.
        if (fragmentsManager != null) {
            fragmentsManager.onDestroy();
        }
        fragmentsManager = null;

        if (viewPager != null) {
            viewPager.removeAllViews();
        }
        viewPager = null;

        pagerAdapter = null;
        fragmentStack = null;
        followPresenter = null;
        commonPostActionsPresenter = null;
    }

    @Override
    public void updatePostVoteResults(int postId, int vote, VoteResults results) {
        if (pagerAdapter != null && pagerAdapter.getFragmentFeatured() != null) {
            pagerAdapter.getFragmentFeatured().updatePostVoteResults(postId, vote, results);
        }

        if (pagerAdapter != null && pagerAdapter.getFragmentTimeline() != null) {
            pagerAdapter.getFragmentTimeline().updatePostVoteResults(postId, vote, results);
        }

        if (fragmentsManager != null && fragmentsManager.fragmentSearchOnStackTop()) {
            fragmentsManager.getFragmentSearch().updatePostVoteResults(postId, vote, results);
        }
    }

    @Override
    public void onFollowComplete(String nick, boolean following, int originFollowButton) {
        if (pagerAdapter != null && pagerAdapter.getFragmentProfile() != null) {
            pagerAdapter.getFragmentProfile().onFollowComplete(nick, following, originFollowButton);
        }

        if (pagerAdapter != null && pagerAdapter.getFragmentFeatured() != null) {
            pagerAdapter.getFragmentFeatured().onFollowComplete(nick, following, originFollowButton);
        }

        if (pagerAdapter != null && pagerAdapter.getFragmentTimeline() != null) {
            pagerAdapter.getFragmentTimeline().onFollowComplete(nick, following, originFollowButton);
        }

        fragmentsManager.getFragmentSearch().refreshFollowButton();
    }

    @Override
    public void updatePostCommentsCount(int postId, int commentCount) {
        if (pagerAdapter != null && pagerAdapter.getFragmentFeatured() != null) {
            pagerAdapter.getFragmentFeatured().updatePostCommentsCount(postId, commentCount);
        }

        if (pagerAdapter != null && pagerAdapter.getFragmentTimeline() != null) {
            pagerAdapter.getFragmentTimeline().updatePostCommentsCount(postId, commentCount);
        }
    }

    @Override
    public void updatePostLikes(int postId, boolean like) {
        if (pagerAdapter != null && pagerAdapter.getFragmentFeatured() != null) {
            pagerAdapter.getFragmentFeatured().updatePostLikes(postId, like);
        }

        if (pagerAdapter != null && pagerAdapter.getFragmentTimeline() != null) {
            pagerAdapter.getFragmentTimeline().updatePostLikes(postId, like);
        }

        if (fragmentsManager != null && fragmentsManager.fragmentSearchOnStackTop()) {
            fragmentsManager.getFragmentSearch().updatePostLikes(postId, like);
        }
    }

    @Override
    public boolean onAcceptSpinnerDialog(String type, int selected) {
        if ("post_photo".equals(type)) {
            Intent intent = new Intent(this, NewPostActivity.class);
            ArrayList<PostType> postTypes = DbHelper.readPostTypes(this, true);
            intent.putExtra("postType", postTypes.get(selected));
            intent.putExtra("attachedPhoto", attachedPhotoUri);
            startActivityForResult(intent, C.REQUEST_NEW_POST);

            // The shared photo is consumed once it has been passed to the new post screen.
            attachedPhotoUri = null;
        }

        // Always returns true, whatever the dialog type.
        return true;
    }

    @Override
    public void onReportInAppPurchaseSuccess() {
        // Records in the install preferences that the purchase report sent after a no-ads purchase
        // was accepted.
        SharedPreferences prefs = getSharedPreferences("install", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("paidNoAdsSent", true).apply();
    }

    @Override
    public void onBackPressed() {
        // The floating fragments manager consumes the back press first, such as to close a
        // floating fragment; only when it declines is the exit confirmation shown.
        if (!fragmentsManager.onBackPressed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.app_exit_sure, getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok,
                            new DialogInterface.OnClickListener() {
                                // Confirming closes the whole app through AppApplication; Cancel
                                // only dismisses the dialog.
                                public void onClick(DialogInterface dialog, int id) {
                                    AppApplication.closeApp(MainActivity.this);
                                }
                            })
                    .setNegativeButton(R.string.generic_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            builder.show();
        }
    }

    /**
     * Acts on one intent and removes the extras or action it used, so calling it again from
     * onResume on the same intent does nothing twice; returns false only when none of the branched
     * cases matched.
     */
    private boolean handleIntent(Intent intent) {
        boolean result;

        // A "deeplink" extra means the intent came from a push notification; every extra is copied
        // to the broadcast and nothing else in the intent is processed on that call.
        if (intent.hasExtra("deeplink")) {
            // Push notifications are redirected to the dedicated receiver.
            Intent receiverIntent = new Intent(this, OpenPushNotificationReceiver.class);
            receiverIntent.setAction("openPushNotification");
            receiverIntent.putExtras(intent);
            sendBroadcast(receiverIntent);

            intent.removeExtra("deeplink");
            result = true;
        } else {
            // Pending points, a fragment refresh and the notification badge are each handled
            // independently and may all appear alongside one of the cases below.
            if (intent.hasExtra("pendingPoints")) {
                UIUtils.showPoints((Points) intent.getParcelableExtra("pendingPoints"), this);
                intent.removeExtra("pendingPoints");
            }

            if (intent.hasExtra("refreshFragments") && intent.getBooleanExtra("refreshFragments", false)) {
                // Recreate the pager adapter to reload the fragments.
                pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), UserDataSource.isLogged());
                viewPager.setAdapter(pagerAdapter);
                mainBar.setUserLogged(UserDataSource.isLogged());
                mainBar.selectItem(0);

                intent.removeExtra("refreshFragments");
            }

            if (intent.hasExtra("hasNotifications")) {
                mainBar.notificationBadge(intent.getBooleanExtra("hasNotifications", false));
                intent.removeExtra("hasNotifications");
            }

            // Only the first matching case of this chain runs: an intent with a splash and a
            // "postId" shows the splash now and, since "postId" is kept, opens the post on a later
            // resume.
            if (intent.hasExtra("splash")) {
                showSplash((Splash) intent.getParcelableExtra("splash"));
                intent.removeExtra("splash");
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                // When an external activity wants to open the app through a link.
                Intent deepLinkingIntent = DeepLinkingUtils.getIntent(this, intent.getDataString());
                if (deepLinkingIntent != null)
                    startActivity(deepLinkingIntent);

                intent.setAction("");
                intent.setData(null);
            } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                // When the search returns the term searched.
                String query = intent.getStringExtra(SearchManager.QUERY);
                // Search terms submitted through the toolbar open the floating search results; the
                // action and query are then cleared.
                fragmentsManager.showSearchResults(query, true);

                intent.setAction("");
                intent.removeExtra(SearchManager.QUERY);
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // When an external activity wants to create a post by sharing a photo.
                if (UserDataSource.isLogged()) {
                    Uri photoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // The dialog lists the post type names in database order with index 0
                    // preselected; onAcceptSpinnerDialog maps the chosen index back through the
                    // same list.
                    if (photoUri != null) {
                        attachedPhotoUri = photoUri;
                        ArrayList<PostType> postTypes = DbHelper.readPostTypes(this, true);
                        String[] postTypesStrings = new String[postTypes.size()];
                        for (int i = 0; i < postTypes.size(); i++) {
                            postTypesStrings[i] = postTypes.get(i).getName();
                        }

                        SpinnerAuxDialog.newInstance("post_photo", getSupportFragmentManager(),
                                R.string.publish_attached_photo,
                                R.string.publish_select_post_type,
                                R.string.generic_ok, postTypesStrings, 0, this);
                    }
                } else {
                    UIUtils.showLoginChooser(this);
                }

                intent.setAction("");
                intent.removeExtra(Intent.EXTRA_STREAM);
            } else if (intent.hasExtra("postId")) {
                Intent postIntent = new Intent(this, FullPostActivity.class);
                // A missing postId would be sent on as -1; the post screen's result comes back
                // under C.REQUEST_DONE_ACTIONS.
                postIntent.putExtra("postId", intent.getIntExtra("postId", -1));
                startActivityForResult(postIntent, C.REQUEST_DONE_ACTIONS);

                intent.removeExtra("postId");
            } else if (intent.hasExtra("tab")) {
                int tab = intent.getIntExtra("tab", -1);
                // Only the profile and notifications tabs can be chosen this way; any other value
                // is ignored, though the extra is still removed.
                if (tab == MainPagerAdapter.FRAGMENT_PROFILE) {
                    goToProfile();
                } else if (tab == MainPagerAdapter.FRAGMENT_NOTIFICATIONS) {
                    goToNotifications();
                }

                intent.removeExtra("tab");
            } else if (intent.hasExtra("nick")) {
                // The user's own nick opens the profile tab instead of a separate user screen.
                if (UserDataSource.me(intent.getStringExtra("nick"))) {
                    goToProfile();
                } else {
                    Intent userIntent = new Intent(this, UserActivity.class);
                    userIntent.putExtra("nick", intent.getStringExtra("nick"));
                    startActivityForResult(userIntent, C.REQUEST_DONE_ACTIONS);
                }

                intent.removeExtra("nick");
            } else {
                return false;
            }

            result = true;
        }

        return result;
    }

    /**
     * Handles intents delivered to the running activity; setIntent is not called, so getIntent in
     * onResume still returns the earlier intent with its used extras already removed.
     */
    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // Runs the Facebook token check and then handleIntent on every resume of an initialized
        // activity, which is how a launching intent gets handled on the first resume.
        AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.MainActivity");
        RC.log(Log.DEBUG, "MainActivity onResume");
        super.onResume();

        if (!appNotInitialized) {
            // Control that the login with facebook.com is valid.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean tokenExists = (accessToken != null);

            if (!UserDataSource.isLogged() && tokenExists) {
                // Log out from facebook.com in case the user is not logged in the app.
                LoginManager.getInstance().logOut();
            }

            handleIntent(getIntent());
        }
    }

    @Override
    public void onShownAllMedals(Points pointsToSend) {
    }

    /**
     * Calls the base implementation first, then hands the same arguments on when a profile
     * fragment exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The profile's ImagesPresenter asks through this activity, so its answers are handed on.
        if (pagerAdapter != null && pagerAdapter.getFragmentProfile() != null)
            pagerAdapter.getFragmentProfile().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code; codes outside the named cases are split by
        // ImagesPresenter between the profile fragment and the common post actions.
        RC.log(Log.DEBUG, "MainActivity onActivityResult " + requestCode + " " + resultCode);

        switch (requestCode) {
            case C.REQUEST_NEW_POST:
                // Only the reload result refreshes an existing Timeline, moves to it and shows
                // points sent back by the new post screen; other results for this request are
                // ignored.
                if (resultCode == C.RESULT_RELOAD_TIMELINE) {
                    if (pagerAdapter.getFragmentTimeline() != null) {
                        pagerAdapter.getFragmentTimeline().onRefresh();
                    }

                    viewPager.setCurrentItem(MainPagerAdapter.FRAGMENT_TIMELINE);

                    if (data != null && data.hasExtra("pendingPoints")) {
                        Points points = data.getParcelableExtra("pendingPoints");

                        UIUtils.showPoints(points, this);
                    }
                }

                break;
            case 1001:
                // Result from In-App Billing for detecting when a product has been bought.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The purchase data extra is parsed as JSON; a malformed payload is
                        // reported through RC and leaves the no-ads state unchanged.
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        JSONObject jo = new JSONObject(purchaseData);
                        String productId = jo.getString("productId");

                        // Only a product id equal to "publi" switches off ads and rebuilds the
                        // pager adapter so its pages are recreated; the server is told of the
                        // purchase only when a user is logged in, and onReportInAppPurchaseSuccess
                        // records that it was accepted.
                        if (productId.equals("publi")) {
                            AppApplication.setPaidNoAds(true);
                            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), UserDataSource.isLogged());
                            viewPager.setAdapter(pagerAdapter);
                            // Select the Featured tab.
                            mainBar.selectItem(0);

                            RC.log(Log.INFO, "You have bought the " + productId);

                            if (UserDataSource.isLogged()) {
                                new ReportInAppPurchaseParser(this, productId).execute();
                            }
                        }
                    }
                    catch (JSONException e) {
                        RC.report(e);
                    }
                }

                break;
            case C.REQUEST_TWEET_COMPOSER:
                // Twitter composer results go only to the common post actions presenter.
                commonPostActionsPresenter.onTwitterResult(resultCode);
                break;
            default:
                // Image request codes that map to the profile's main fragment are handed to that
                // fragment, and nowhere else, when it exists; every other code goes to the common
                // presenter and then to the base class.
                if (ImagesPresenter.getFragmentFromRequestCode(requestCode) == ImagesPresenter.PROFILE_MAIN_FRAGMENT) {
                    // Result belongs to the profile fragment.
                    if (pagerAdapter != null && pagerAdapter.getFragmentProfile() != null) {
                        pagerAdapter.getFragmentProfile().onActivityResult(requestCode, resultCode, data);
                    }
                } else {
                    commonPostActionsPresenter.onActivityResult(requestCode, resultCode, data);
                    super.onActivityResult(requestCode, resultCode, data);
                }

                break;
        }
    }

    public CommonPostActionsPresenter getCommonPostActionsPresenter() {
        return commonPostActionsPresenter;
    }

    public FollowPresenter getFollowPresenter() {
        return followPresenter;
    }

    /**
     * Gives other code access to the manager that owns the floating fragments, such as search
     * results.
     */
    public FloatingFragmentsManager getFFM() {
        return fragmentsManager;
    }

    /**
     * Does nothing when logged out; otherwise switches to the profile page and closes every
     * floating fragment so the page is not covered.
     */
    public void goToProfile() {
        if (UserDataSource.isLogged()) {
            viewPager.setCurrentItem(MainPagerAdapter.FRAGMENT_PROFILE);
            fragmentsManager.closeAll();
        }
    }

    /**
     * Does nothing when logged out; otherwise shows the notifications page and clears the badge.
     */
    public void goToNotifications() {
        if (UserDataSource.isLogged()) {
            viewPager.setCurrentItem(MainPagerAdapter.FRAGMENT_NOTIFICATIONS);
            setNotificationBadge(false);
        }
    }

    /**
     * Switches the toolbar between two states: with null text the logo shows, the title is emptied
     * and there is no up arrow; with text the title replaces the logo and the up arrow appears.
     * Any open search is cleared and collapsed first.
     */
    public void setActionBarOptions(String text) {
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }

        if (text == null) {
            toolbar.findViewById(R.id.toolbar_text).setVisibility(View.GONE);
            toolbar.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
            ((TextView)toolbar.findViewById(R.id.toolbar_text)).setText("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            toolbar.findViewById(R.id.toolbar_text).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
            ((TextView)toolbar.findViewById(R.id.toolbar_text)).setText(text);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Stored even when null so a rebuilt menu restores the same state.
        actionBarText = text;
    }

    /**
     * Used by the receiver's counterpart callers and goToNotifications to show or clear the unread
     * dot on the tab bar.
     */
    public void setNotificationBadge(boolean show) {
        mainBar.notificationBadge(show);
    }

    public void closeNewPostMenu() {
        newPostMenu.close(false);
    }

    /**
     * Opens the editor for the chosen type when logged in, after offering to restore a saved
     * draft; logged-out users get the login chooser instead.
     */
    private void startNewPost(final PostType postType) {
        if (UserDataSource.isLogged()) {
            final Intent intent = new Intent(AppApplication.getContext(), NewPostActivity.class);
            intent.putExtra("postType", postType);

            // Control if the user has saved a draft. If he has saved a draft ask him if he wants to restore it.
            if (getSharedPreferences("draft", MODE_PRIVATE).contains("type") && getSharedPreferences("draft", MODE_PRIVATE).contains("template")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);

                PostType savedPostType = DbHelper.readPostType(this, getSharedPreferences("draft", MODE_PRIVATE).getInt("type", -1));
                // When the draft is for the same type, Cancel dismisses the dialog, No clears the
                // draft before opening the editor, and Yes opens it with the draft kept.
                if (savedPostType.getId() == postType.getId()) {
                    // Saved and selected post type match.
                    builder.setMessage(R.string.publish_draft_exists_same);
                    builder.setNeutralButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSharedPreferences("draft", MODE_PRIVATE).edit().clear().apply();
                            startActivityForResult(intent, C.REQUEST_NEW_POST);
                        }
                    });
                    builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(intent, C.REQUEST_NEW_POST);
                        }
                    });
                } else {
                    // Different PostType.
                    builder.setMessage(getString(R.string.publish_draft_exists_other, savedPostType.getName()));
                    builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSharedPreferences("draft", MODE_PRIVATE).edit().clear().apply();
                            startActivityForResult(intent, C.REQUEST_NEW_POST);
                        }
                    });
                }

                builder.show();
            } else {
                startActivityForResult(intent, C.REQUEST_NEW_POST);
            }
        } else {
            UIUtils.showLoginChooser(this);
        }
    }

    /**
     * Inner, non-static receiver so it can reach the activity's tab bar and close the app; it is
     * registered only between onStart and onStop.
     */
    public class MainActivityReceiver extends BroadcastReceiver {
        public static final String ACTION_MARK_NOTIFICATIONS = "markNotifiactions";
        public static final String ACTION_CLOSE_APP = "closeApp";

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // A notifications mark shows the badge when the tab bar exists.
                case ACTION_MARK_NOTIFICATIONS:
                    if (mainBar != null) {
                        mainBar.notificationBadge(true);
                    }
                    break;
                case ACTION_CLOSE_APP:
                    // A close request closes the app through AppApplication with this activity as
                    // its argument.
                    AppApplication.closeApp(MainActivity.this);
                    break;
            }
        }
    }
}
