/*
 * Describes a remote image by its url, an optional cache token and its size, and loads it into an
 * ImageView through Picasso. The token is kept apart from the url. getCacheUrl appends it as a
 * query string, and that combined url is what fillWithPicasso requests. Whether the token is empty
 * also decides whether Picasso may cache the image. Instances come from parse, from a url that may
 * carry the token after a '?', or empty from the no-argument constructor.
 */
package net.norderio.androidapps.definition;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.EnumSet;

import net.norderio.androidapps.R;
import net.norderio.androidapps.ui.adapters.CircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture {
    protected String url;
    private String cacheTimestamp;
    protected int width;
    protected int height;

    /**
     * Options for fillWithPicasso. DIMEN_ID makes the size arguments dimension resource ids
     * instead of pixels.
     */
    public enum Flag {
        ONLYSCALEDOWN, CENTERCROP, DIMEN_ID, CIRCLE
    }

    public Picture() {
        url = "";
    }

    /**
     * Splits the token off after a '?'. "a.jpg?42" gives url "a.jpg" and token "42", while a url
     * with no '?', or with more than one, keeps an empty token. Width and height stay 0.
     */
    public Picture(String url) {
        String[] items = url.split("\\?");
        this.url = items[0];
        if (items.length == 2) {
            cacheTimestamp = items[1];
        } else {
            cacheTimestamp = "";
        }
    }

    /**
     * Only url is required. An absent or null cache gives an empty token, and an absent width or
     * height defaults to 1, not 0.
     */
    public static Picture parse(JSONObject data) throws JSONException {
        Picture p = new Picture();
        p.setUrl(data.getString("url"));
        if(data.has("cache") && !data.isNull("cache")) {
            p.setCacheTimestamp(data.getString("cache"));
        } else {
            p.setCacheTimestamp("");
        }
        if(data.has("width") && !data.isNull("width")) {
            p.setWidth(data.getInt("width"));
        }
        else {
            p.setWidth(1);
        }
        if(data.has("height") && !data.isNull("height")) {
            p.setHeight(data.getInt("height"));
        }
        else {
            p.setHeight(1);
        }
        return p;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCacheTimestamp() {
        return cacheTimestamp;
    }

    public void setCacheTimestamp(String time) {
        this.cacheTimestamp = time;
    }

    /**
     * Appends the token only when both parts are non-empty; url "a.jpg" with token "42" gives
     * "a.jpg?42".
     */
    public String getCacheUrl() {
        return !url.isEmpty() && !cacheTimestamp.isEmpty() ? url + "?" + cacheTimestamp : url;
    }

    public void fillWithPicasso(final ImageView view, int maxWidth, int maxHeight, final EnumSet<Flag> flags, final Callback callback) {
        RequestCreator creator = Picasso.with(view.getContext()).load(getCacheUrl());

        // Resizing, and with it centerCrop and onlyScaleDown, is applied only when at least one
        // bound is non-zero. CIRCLE applies either way.
        if (maxWidth != 0 || maxHeight != 0) {
            if(flags.contains(Flag.DIMEN_ID)) {
                creator.resizeDimen(maxWidth, maxHeight);
            }
            else {
                creator.resize(maxWidth, maxHeight);
            }

            if (flags.contains(Flag.CENTERCROP)) creator.centerCrop();
            if (flags.contains(Flag.ONLYSCALEDOWN)) creator.onlyScaleDown();
        }
        if (flags.contains(Flag.CIRCLE)) {
            creator.transform(new CircleTransformation());
        }

        if (cacheTimestamp.isEmpty()) {
            // Without a token nothing marks a newer image, so it is always fetched from the
            // network and never stored, in memory or on disk.
            creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            creator.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
        }

        creator.into(view, new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError() {
                // On failure the error drawable is shown instead, circled whenever the image would
                // have been, and only then is the caller's onError invoked.
                RequestCreator errorCreator = Picasso.with(view.getContext()).load(R.drawable.error_img);
                if (flags.contains(Flag.CIRCLE)) {
                    errorCreator.transform(new CircleTransformation());
                }
                errorCreator.into(view);

                if (callback != null) callback.onError();
            }
        });
    }
}
