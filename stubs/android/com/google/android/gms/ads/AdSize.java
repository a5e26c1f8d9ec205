// Stand-in for a Mobile Ads size in dp. No ad is ever shown here, so the size is not kept.
package com.google.android.gms.ads;

public final class AdSize {

    public AdSize(int width, int height) {
    }
}
