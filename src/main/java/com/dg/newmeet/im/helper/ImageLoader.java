/*
 * Wraps Glide with one method per picture style: gift icons fitted to the view, plain images,
 * circular avatars with a side-specific default, quick thumbnails, and raw bitmaps handed to a
 * callback.
 */
package com.dg.newmeet.im.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.videochat.livechat.wemeet.R;

/**
 * Loads the IM screens' pictures from their URLs.
 */
public class ImageLoader {

    /**
     * Receives the result of loadBitmap; exactly one of the two methods runs per load.
     */
    public interface AvatarLoaderCallback {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }

    public static void loadGiftImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).fitCenter().into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * An avatar, cut to a circle; the placeholder tells the own side (isSend) from the peer's.
     */
    public static void loadImage(Context context, String url, ImageView imageView, boolean isSend) {
        // The male default marks the own side and the female default marks the peer's. It is used
        // both while loading and on error, so a failed avatar still shows a default.
        int placeholder = isSend ? R.drawable.meet_default_header_icon_male : R.drawable.meet_default_header_icon_female;
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).circleCrop().into(imageView);
    }

    public static void loadThumbnail(Context context, String url, ImageView imageView) {
        // A quarter-size version is shown first as a preview. dontAnimate skips the fade when the
        // full image replaces it.
        Glide.with(context).load(url).thumbnail(0.25f).centerCrop().dontAnimate().into(imageView);
    }

    /**
     * The callback runs on the main thread; an empty URL or a failed load ends in onFailed.
     */
    public static void loadBitmap(Context context, String url, final AvatarLoaderCallback callback) {
        // The target keeps no reference to the bitmap, so clearing needs no action.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                callback.onLoaded(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onFailed();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
