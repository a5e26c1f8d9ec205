/*
 * Shows one of two native express ad views in a list cell and switches between them. When the
 * holder is bound to a position different from the one recorded for the active ad, that ad is
 * moved into the wrapper and the other ad starts loading, becoming active for the next such bind.
 * The ad listeners set per-ad failure flags and make an ad visible once it has loaded. A failed ad
 * hides the whole ad holder. activeAd, the two recorded positions and the failure flags are the
 * state shared between the listeners and render.
 */
package net.norderio.androidapps.ui.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import net.norderio.androidapps.R;

public class SwapAdViewHolder  extends RecyclerView.ViewHolder {

    /**
     * Either 1 or 2: the ad that render shows the next time the position changes.
     */
    private int activeAd;
    /**
     * The position each ad was last shown at. Both start at 0, so a first render at position 0,
     * with activeAd 1, changes nothing.
     */
    private int adOnePosition;
    private int adTwoPosition;
    private NativeExpressAdView adViewOne;
    private NativeExpressAdView adViewTwo;
    private AdRequest adRequest;
    /**
     * Written by the ad listeners: true after a failed load, reset to false by a successful one.
     */
    private boolean adOneFailed = false;
    private boolean adTwoFailed = false;

    public SwapAdViewHolder(View itemView, final NativeExpressAdView adView1, final NativeExpressAdView adView2, AdRequest adRequest, boolean bottomSeparator) {
        super(itemView);

        this.adRequest = adRequest;

        adViewOne = adView1;
        adViewTwo = adView2;

        adView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Clearing the flag lets a later bind show this ad again after an earlier failure.
                adOneFailed = false;
                // Becomes visible only once loaded, because render sets it to INVISIBLE whenever
                // it starts a new load.
                adView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adOneFailed = true;
            }
        });

        adView2.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adTwoFailed = false;
                adView2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adTwoFailed = true;
            }
        });
        // Ad one is the first to be shown.
        activeAd = 1;

        // The separator is decided once, at construction, and render never changes it.
        if(bottomSeparator) {
            itemView.findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.bottom_separator).setVisibility(View.GONE);
        }
    }

    /**
     * && binds tighter than ||, so each half checks one ad. Example: with activeAd 1 and
     * adOnePosition 3, render(3) leaves the cell as it is, while render(7) shows ad one, starts
     * loading ad two and records 7.
     */
    public void render(int position) {

        // Expired active ad, loads a new one in order to have a ready ad for this viewHolder once scrolling
        if(activeAd == 1 && adOnePosition != position ||
                activeAd == 2 && adTwoPosition != position) {

            ((ViewGroup) itemView.findViewById(R.id.ad_wrapper)).removeAllViews();

            if(activeAd == 1) {
                // Starts loading ad two for when ad one stops being shown
                if(! adViewTwo.isLoading()) {
                    adViewTwo.loadAd(adRequest);
                }
                // Kept hidden until its listener's onAdLoaded makes it visible.
                adViewTwo.setVisibility(View.INVISIBLE);
                activeAd = 2;

                if(adOneFailed) {
                    itemView.findViewById(R.id.ad_holder).setVisibility(View.GONE);
                } else {
                    // VISIBLE undoes a GONE left by an earlier failed ad. An Android view can have
                    // only one parent, so the ad is detached from any former parent before
                    // addView; otherwise addView would throw.
                    itemView.findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);

                    // Ad view one has already been requested, thus it only needs to be displayed, not loaded again
                    if(adViewOne.getParent() != null) {
                        ((ViewGroup)adViewOne.getParent()).removeAllViews();
                    }

                    ((ViewGroup) itemView.findViewById(R.id.ad_wrapper)).addView(adViewOne);
                }

                // Recorded so that rebinding this same position with activeAd 2 is compared
                // against ad two's position instead.
                adOnePosition = position;
            }

            else {
                // Mirror of the branch above with the two ads swapped: ad one loads in the
                // background while ad two is displayed.
                if(! adViewOne.isLoading()) {
                    adViewOne.loadAd(adRequest);
                }
                adViewOne.setVisibility(View.INVISIBLE);
                activeAd = 1;

                if(adTwoFailed) {
                    itemView.findViewById(R.id.ad_holder).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);

                    // Ad two must also leave its former parent before it can be added to this
                    // wrapper.
                    if(adViewTwo.getParent() != null) {
                        ((ViewGroup)adViewTwo.getParent()).removeAllViews();
                    }

                    ((ViewGroup) itemView.findViewById(R.id.ad_wrapper)).addView(adViewTwo);

                }
                // Stores where ad two was shown, for the next comparison once activeAd is 2 again.
                adTwoPosition = position;
            }
        }
    }
}
