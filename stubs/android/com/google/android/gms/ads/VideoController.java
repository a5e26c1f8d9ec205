// Stand-in for a loaded ad's video controller. No ad loads here, so none is ever made.
package com.google.android.gms.ads;

public abstract class VideoController {

    public abstract boolean hasVideoContent();
}
