/*
 * Launcher screen that sets up a full-screen portrait window and starts app initialization through
 * a SplashPresenter. For one specific package, and only when Google Play services are available,
 * it also binds the Play billing service to check whether the no-ads item "publi" is owned. The
 * billing result is stored on AppApplication, and whether that purchase has been reported once is
 * tracked by the "paidNoAdsSent" flag in the "install" preferences, which
 * onReportInAppPurchaseSuccess sets. The presenter calls back into showError and
 * showBlockingSplash, and both do nothing unless the activity is between onStart and onStop.
 * onNewIntent reruns initialization for launcher intents and forwards VIEW and SEND intents
 * onward.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.R;
import net.norderio.androidapps.data.UserDataSource;
import net.norderio.androidapps.data.net.ReportInAppPurchaseParser;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.ui.presenters.SplashPresenter;
import net.norderio.androidapps.utils.DeepLinkingUtils;
import net.norderio.androidapps.utils.RC;

public class SplashActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
    ReportInAppPurchaseParser.ReportInAppPurchaseListener {

  /**
   * Kept so onDestroy can unbind the same connection that was bound; it stays null when the
   * package or Play services check in onCreate fails.
   */
  private ServiceConnection billingConnection;
  /**
   * Created at field initialization with this activity; initApp is called on it from both onCreate
   * and onNewIntent.
   */
  private SplashPresenter splashPresenter = new SplashPresenter(this);
  /**
   * True only between onStart and onStop; the dialog methods check it so nothing is shown on a
   * stopped activity.
   */
  private boolean started;

  @Override protected void onCreate(Bundle savedInstanceState) {

    // Records this step's time for Firebase Performance's app start trace, keyed by this class
    // name; onStart and onResume record theirs the same way.
    AppStartTrace.setLauncherActivityOnCreateTime("net.norderio.androidapps.ui.activities.SplashActivity");

    RC.log(Log.INFO, "SplashActivity: onCreate");
    // Window features are requested before setContentView, as Android requires, which is why these
    // steps come before the layout is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);
    // Billing is checked only for this one package and only when Play services report SUCCESS;
    // otherwise no connection is bound and the no-ads state is not touched here.
    if (getPackageName()
        .equals("com.recetasgratisnet.recetasdecocina")
        && GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(SplashActivity.this)
        == ConnectionResult.SUCCESS) {
      // billing
      billingConnection = new ServiceConnection() {

        @Override public void onServiceDisconnected(ComponentName name) {
          // Clears the billing service kept on AppApplication when the binding drops.
          AppApplication.setBillingService(null);
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
          AppApplication.setBillingService(IInAppBillingService.Stub.asInterface(service));
          try {
            // Asks for the owned "inapp" purchases; only a RESPONSE_CODE of 0 goes on to the SKU
            // check, and any other code leaves the no-ads state as it was.
            Bundle ownedItems = AppApplication.getBillingService()
                .getPurchases(3, SplashActivity.this.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
              boolean hasPaidNoAds = false;
              // Every owned SKU is compared with "publi"; a match turns no-ads on and may start
              // the one-time report.
              ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
              // look for the no ads purchase among the owned items
              for (int i = 0; i < ownedSkus.size(); ++i) {
                // yep, it's paying for no ads
                if (ownedSkus.get(i).equals("publi")) {
                  AppApplication.setPaidNoAds(true);
                  // report the purchase if it has not been sent yet
                  if (!getSharedPreferences("install", Context.MODE_PRIVATE).getBoolean(
                      "paidNoAdsSent", false) && UserDataSource.isLogged()) {
                    // Sent only when "paidNoAdsSent" is still false and a user is logged in;
                    // onReportInAppPurchaseSuccess sets the flag so later launches skip it.
                    new ReportInAppPurchaseParser(SplashActivity.this, "publi").execute();
                  }
                  hasPaidNoAds = true;
                }
              }
              // no purchase found, so reset the no ads state
              if (!hasPaidNoAds) {
                // With no matching SKU, no-ads is turned off and the sent flag reset, so a later
                // purchase would be reported again.
                AppApplication.setPaidNoAds(false);
                getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                    .putBoolean("paidNoAdsSent", false)
                    .apply();
              }
            }
          } catch (RemoteException e) {
            // could not read in app purchases
            RC.report(e);
            // If the purchase query throws, the error is reported and the user is treated as
            // having paid for no ads.
            AppApplication.setPaidNoAds(true);
          }
        }
      };
      // The bind intent names the Play Store package explicitly, since bindService needs an
      // explicit intent on Android 5.0 and later.
      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      serviceIntent.setPackage("com.android.vending");
      // Binding is asynchronous: the purchase check runs later in onServiceConnected, while
      // initApp below goes ahead without waiting for it.
      bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }
    // start the app initialization
    splashPresenter.initApp();
  }

  @Override public void onNewIntent(Intent intent) {
    // setIntent makes later getIntent calls return this intent rather than the one that launched
    // the activity.
    setIntent(intent);
    // A new launcher intent resets app state through AppApplication.uninitialize and then runs
    // initialization again from scratch.
    if (Intent.ACTION_MAIN.equals(intent.getAction())) {
      RC.log(Log.INFO, "SplashActivity: new ACTION_MAIN intent");
      // if an ACTION_MAIN arrives, reset the app state
      AppApplication.uninitialize();
      // start the app initialization again
      splashPresenter.initApp();
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      RC.log(Log.INFO, "SplashActivity: new ACTION_VIEW intent");
      Intent newIntent;
      // if we need to create a profile, go there instead of main
      if (UserDataSource.isLogged() && TextUtils.isEmpty(UserDataSource.readNick())) {
        newIntent = new Intent(this, ChangeProfileActivity.class);
        newIntent.putExtra("mustCreateProfile", true);
      }
      // if we don't, redirect to main, with the data
      else {
        newIntent = new Intent(this, MainActivity.class);
        newIntent.setAction(Intent.ACTION_VIEW);
        // The incoming data URI is forwarded unchanged on an ACTION_VIEW intent to MainActivity.
        newIntent.setData(intent.getData());
      }
      startActivity(newIntent);
    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
      RC.log(Log.INFO, "SplashActivity: new ACTION_SEND intent");
      Intent newIntent;
      // if we need to create a profile, go there instead of main
      if (UserDataSource.isLogged() && TextUtils.isEmpty(UserDataSource.readNick())) {
        newIntent = new Intent(this, ChangeProfileActivity.class);
        newIntent.putExtra("mustCreateProfile", true);
      }
      // if we don't, redirect to main, with the data
      else {
        newIntent = new Intent(this, MainActivity.class);
        newIntent.setAction(Intent.ACTION_SEND);
        newIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));
      }
      startActivity(newIntent);
    }
  }

  @Override protected void onStart() {

    AppStartTrace.setLauncherActivityOnStartTime("net.norderio.androidapps.ui.activities.SplashActivity");

    super.onStart();
    started = true;
  }

  @Override protected void onStop() {
    started = false;
    super.onStop();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Unbinds only while a billing service is set on AppApplication.
    if (AppApplication.getBillingService() != null) unbindService(billingConnection);
  }

  public void showError(String szError) {
    // When the activity is not started, the error is dropped, not queued for later.
    if (!started) return;
    // The dialog can't be cancelled, and its only button closes the whole app.
    AlertDialog quitDialog = new AlertDialog.Builder(this).setMessage(szError)
        .setCancelable(false)
        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            AppApplication.closeApp(SplashActivity.this);
          }
        })
        .create();
    quitDialog.show();
  }

  @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // GoogleApiClient connection failures surface as the same app-closing error dialog.
    showError(connectionResult.getErrorMessage());
  }

  public void showBlockingSplash(final Splash splash) {
    if (!started) return;
    // The splash HTML is shown in a full-size WebView inside a non-cancelable dialog, and every
    // button ends in closeApp.
    WebView webView = new WebView(this);
    webView.setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    webView.loadData(splash.getContent(), "text/html; charset=utf-8", "UTF-8");
    webView.setBackgroundColor(Color.TRANSPARENT);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(webView);
    builder.setCancelable(false);
    // The call-to-action button exists only when the splash has an app URL; it opens that link if
    // DeepLinkingUtils resolves an intent, then closes the app either way.
    if (splash.getAppUrl() != null) {
      builder.setPositiveButton(splash.getCallToAction(), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          Intent intent = DeepLinkingUtils.getIntent(SplashActivity.this, splash.getAppUrl());
          if (intent != null) startActivity(intent);
          AppApplication.closeApp(SplashActivity.this);
        }
      });
    }
    builder.setNegativeButton(R.string.generic_close, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        AppApplication.closeApp(SplashActivity.this);
      }
    });
    builder.show();
    // Logged as "Splash/" plus the splash id, so id 7 gives "Splash/7".
    AppApplication.logScreen("Splash/" + splash.getId());
  }

  @Override public void onReportInAppPurchaseSuccess() {
    // Marks the no-ads purchase as reported, so the check in onServiceConnected won't send it
    // again.
    getSharedPreferences("install", Context.MODE_PRIVATE).edit()
        .putBoolean("paidNoAdsSent", true)
        .apply();
  }

  @Override protected void onResume() {
    AppStartTrace.setLauncherActivityOnResumeTime("net.norderio.androidapps.ui.activities.SplashActivity");

    super.onResume();
  }
}
