/*
 * A Glide BitmapTransformation that circle-crops the bitmap to the output size and then strokes a
 * ring over its edge on the same bitmap. equals, hashCode and updateDiskCacheKey all combine the
 * ID with the width and colour, which Glide needs so that transforms with different borders get
 * separate cache entries.
 */
package com.dg.newmeet.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops the image to a circle and draws a ring of the given width (px) and colour on its edge.
 */
public class BorderTransformation extends BitmapTransformation {

    private static final String ID = "com.dg.newmeet.utils.BorderTransformation";

    private final int borderWidth;
    private final int borderColor;

    public BorderTransformation() {
        // The default is a 2 px white ring.
        this(2, Color.WHITE);
    }

    public BorderTransformation(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        // A width of 0 or less skips the ring and returns the plain circle.
        if (borderWidth > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            // The stroke is centred on the path, so the radius is pulled in by half the width to
            // keep the ring inside: 100x100 with width 2 gives radius 49 and a ring from 48 to 50.
            float radius = Math.min(circle.getWidth(), circle.getHeight()) / 2f - borderWidth / 2f;
            new Canvas(circle).drawCircle(circle.getWidth() / 2f, circle.getHeight() / 2f, radius, paint);
        }
        return circle;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BorderTransformation && ((BorderTransformation) o).borderWidth == borderWidth
                && ((BorderTransformation) o).borderColor == borderColor;
    }

    @Override
    public int hashCode() {
        return (ID.hashCode() * 31 + borderWidth) * 31 + borderColor;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // Eight bytes: the width, then the colour, as big-endian ints.
        messageDigest.update(ByteBuffer.allocate(8).putInt(borderWidth).putInt(borderColor).array());
    }
}
