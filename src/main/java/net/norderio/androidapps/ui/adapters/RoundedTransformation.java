/*
 * Paints the source through a clamped bitmap shader into a new bitmap of the same size, filling
 * only a rounded rectangle inset by the margin, so corners and border stay transparent. The radius
 * and margin are fixed per instance and both appear in the cache key.
 */
package net.norderio.androidapps.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Looper;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a picture with the given radius, leaving a transparent border of margin
 * pixels around it. Both values are in pixels and the result keeps the source size.
 */
public class RoundedTransformation implements Transformation {

    private final int radius;
    /**
     * The inset is applied on all four sides.
     */
    private final int margin;

    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shader has no matrix, so source and output pixels match one to one and the margin
        // crops instead of shrinking: a 100x80 source with margin 4 is filled from (4,4) to
        // (96,76).
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        // Picasso runs transformations on its own worker threads and requires the input to be
        // recycled when a new bitmap is returned. A direct call on the main thread (LTMAd) passes
        // a bitmap that still belongs to its drawable, so it is left alone.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Both values are in the key, so Picasso caches results for different radius or margin
        // separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
