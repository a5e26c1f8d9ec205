/*
 * Loads a Google Mobile Ads native ad into a container view that can be moved between parents. The
 * constructor inflates the container and builds an AdLoader. Its two listeners fill either an
 * app-install view or a content view, then put that view at the front of the container, and its ad
 * listener hides the container on failure and shows it on success. Callers first attach the
 * container with attachToView and then call load, which releases any held ads before requesting a
 * new one. destroy releases the held ads and keeps the views for reuse.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.adapters.RoundedTransformation;

public class LTMAd {

    /**
     * This is false until a request fails. onAdLoaded resets it to false after any later success.
     */
    private boolean loadFailed = false;
    private boolean smallLayout;

    /**
     * The two ad views are inflated the first time an ad of their type arrives and are reused by
     * every later load.
     */
    private NativeAppInstallAdView appInstallAdView;
    /**
     * The ads currently bound to the views, kept so destroy can release them.
     */
    private NativeAppInstallAd appInstallAd;
    private NativeContentAdView contentAdView;
    private NativeContentAd contentAd;
    private AdLoader adLoader;
    private FrameLayout container;
    private AdRequest adRequest;

    public LTMAd(Context context, AdRequest adRequest, String adUnitId, boolean smallLayout, boolean bottomSeparation) {
        this.smallLayout = smallLayout;
        this.adRequest = adRequest;
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The container is inflated without a parent, so attachToView can add it to any view group
        // and later move it.
        this.container = (FrameLayout) inflater.inflate(R.layout.native_ad_wrapper, null);
        if (!bottomSeparation) {
            container.findViewById(R.id.bottom_separator).setVisibility(View.GONE);
        }
        if (!smallLayout) {
            // Large layouts triple the minimum height set in the wrapper layout. For example, 80
            // becomes 240.
            container.setMinimumHeight(container.getMinimumHeight() * 3);
        }
        this.adLoader = new AdLoader.Builder(context, adUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        if (appInstallAdView == null){
                            // The view is inflated against the container, but the false argument
                            // leaves it unattached. It is added further down, after its fields are
                            // filled.
                            appInstallAdView = (NativeAppInstallAdView) inflater.inflate(LTMAd.this.smallLayout ? R.layout.native_ad_app_small : R.layout.native_ad_app, container, false);
                        }
                        TextView headlineView = appInstallAdView.findViewById(R.id.headline);
                        headlineView.setText(ad.getHeadline());
                        appInstallAdView.setHeadlineView(headlineView);

                        TextView bodyview = appInstallAdView.findViewById(R.id.body);
                        bodyview.setText(ad.getBody());
                        appInstallAdView.setBodyView(bodyview);

                        // Only the large layouts have a media view. removeAllViews clears whatever
                        // an earlier ad left inside it before the view is registered again.
                        if (!LTMAd.this.smallLayout) {
                            MediaView mediaView = appInstallAdView.findViewById(R.id.media);
                            mediaView.removeAllViews();
                            appInstallAdView.setMediaView(mediaView);
                        }

                        ImageView iconview = appInstallAdView.findViewById(R.id.icon);
                        iconview.setImageDrawable(ad.getIcon().getDrawable());
                        appInstallAdView.setIconView(iconview);

                        RatingBar ratingbar = appInstallAdView.findViewById(R.id.rating);
                        // A missing rating or a rating of 0 hides the bar while keeping its space.
                        // In that case the bar is not registered as the star-rating view.
                        if (ad.getStarRating() == null || ad.getStarRating() == 0){
                            ratingbar.setVisibility(View.INVISIBLE);
                        } else {
                            ratingbar.setVisibility(View.VISIBLE);
                            ratingbar.setRating(ad.getStarRating().floatValue());
                            appInstallAdView.setStarRatingView(ratingbar);
                        }

                        TextView buttonView = appInstallAdView.findViewById(R.id.button);
                        buttonView.setText(ad.getCallToAction());
                        appInstallAdView.setCallToActionView(buttonView);

                        appInstallAdView.setNativeAd(ad);

                        // Ad views are always inserted at index 0. When the container already has
                        // three children, the first one is treated as the earlier ad view and
                        // removed, so only one ad view sits at the front.
                        if (container.getChildCount() == 3){
                            container.removeViewAt(0);
                        }
                        container.addView(appInstallAdView, 0);
                        // This ad is stored so the next load or destroy can release it. A content
                        // ad that was held earlier is left in its field.
                        appInstallAd = ad;
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        // Show the content ad.
                        if (contentAdView == null){
                            contentAdView = (NativeContentAdView) inflater.inflate(LTMAd.this.smallLayout ? R.layout.native_ad_content_small : R.layout.native_ad_content, container, false);
                        }
                        TextView headlineView = contentAdView.findViewById(R.id.headline);
                        headlineView.setText(ad.getHeadline());
                        contentAdView.setHeadlineView(headlineView);

                        TextView bodyview = contentAdView.findViewById(R.id.body);
                        bodyview.setText(ad.getBody());
                        contentAdView.setBodyView(bodyview);

                        if (!LTMAd.this.smallLayout) {
                            MediaView mediaView = contentAdView.findViewById(R.id.media);
                            mediaView.removeAllViews();
                            contentAdView.setMediaView(mediaView);
                        }

                        ImageView iconView = contentAdView.findViewById(R.id.logo);
                        // If there is no logo, the first image is used in its place, with the same
                        // rounding. If there are no images either, the view is hidden and no logo
                        // view is registered.
                        if (ad.getLogo() == null){
                            if (!ad.getImages().isEmpty()) {
                                iconView.setVisibility(View.VISIBLE);
                                iconView.setImageBitmap(new RoundedTransformation(12, 3).transform(((BitmapDrawable) ad.getImages().get(0).getDrawable()).getBitmap()));
                                contentAdView.setLogoView(iconView);
                            } else {
                                iconView.setVisibility(View.GONE);
                            }
                        } else {
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageBitmap(new RoundedTransformation(12, 3).transform(((BitmapDrawable) ad.getLogo().getDrawable()).getBitmap()));
                            contentAdView.setLogoView(iconView);
                        }

                        TextView buttonView = contentAdView.findViewById(R.id.button);
                        buttonView.setText(ad.getCallToAction());
                        contentAdView.setCallToActionView(buttonView);

                        contentAdView.setNativeAd(ad);

                        if (container.getChildCount() == 3){
                            container.removeViewAt(0);
                        }
                        container.addView(contentAdView, 0);
                        contentAd = ad;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // On failure the whole container, separator included, is hidden, and
                        // failedToLoad reports true.
                        super.onAdFailedToLoad(errorCode);
                        loadFailed = true;
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // A success after an earlier failure clears the flag and shows the
                        // container again.
                        loadFailed = false;
                        container.setVisibility(View.VISIBLE);
                    }

                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(false)
                        .setRequestMultipleImages(false)
                        .build())
                .build();
    }

    /**
     * This does not call load()! load() must be called afterwards.
     */
    public void attachToView(ViewGroup viewGroup){
        // remove it from any previous parent, leaving that parent's other children in place
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        viewGroup.addView(container);
    }

    public boolean failedToLoad() {
        // This returns false before any callback has run, so it cannot tell a pending load from a
        // successful one.
        return loadFailed;
    }

    public void load() {
        // destroy any previously loaded ad
        destroy();
        if (!adLoader.isLoading()){
            // If a request is already in flight, no second one is made and the container's
            // visibility is left as it is.
            adLoader.loadAd(adRequest);
            // The container stays hidden until onAdLoaded shows it. If the load fails,
            // onAdFailedToLoad keeps it hidden.
            container.setVisibility(View.GONE);
        }
    }

    public void destroy(){
        // Each field is set to null after destroy, so a second call does nothing. The views stay
        // in place for the listeners to fill again.
        if (appInstallAd != null){
            // detach the media view, if there's video content
            if (appInstallAd.getVideoController().hasVideoContent()){
                appInstallAdView.setMediaView(null);
                appInstallAdView.setNativeAd(appInstallAd);
            }
            // destroy any old ads
            appInstallAd.destroy();
            appInstallAd = null;
        }
        if (contentAd != null){
            // detach the media view, if there's video content
            if (contentAd.getVideoController().hasVideoContent()){
                contentAdView.setMediaView(null);
                contentAdView.setNativeAd(contentAd);
            }
            // destroy any old ads
            contentAd.destroy();
            contentAd = null;
        }
    }
}
