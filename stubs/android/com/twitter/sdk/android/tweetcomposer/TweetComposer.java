// Stand-in for Twitter Kit's tweet composer: its Builder makes an ACTION_SEND share intent with the
// text and URL (and image, if given), aimed at the Twitter app when that app can take it.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public final class TweetComposer {

    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private TweetComposer() {
    }

    public static class Builder {

        private final Context context;
        private String text;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            StringBuilder tweet = new StringBuilder(text != null ? text : "");
            if (url != null) {
                tweet.append(tweet.length() > 0 ? " " : "").append(url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, tweet.toString());
            if (image != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, image);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }
            intent.setPackage(TWITTER_PACKAGE);
            if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                // Without the Twitter app this leaves a share intent any app can take; Twitter Kit
                // instead falls back to a browser intent for its web tweet form.
                intent.setPackage(null);
            }
            return intent;
        }
    }
}
