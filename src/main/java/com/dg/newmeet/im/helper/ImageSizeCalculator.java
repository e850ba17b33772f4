/*
 * Computes a display size for a bitmap. The side chosen by a coarse orientation test is cut to 400
 * when it is 400 or more, and the other side is scaled in proportion. A source side under 150 is
 * then raised to 150, with its partner capped at 400. The bitmap is JPEG-encoded and only its
 * bounds are decoded to read the width and height.
 */
package com.dg.newmeet.im.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageSizeCalculator {
    /**
     * 计算缩放后的显示大小, 边长以 400 和 150 为界
     *
     * @param bitmap Bitmap to calculate the scaled size.
     * @return 缩放后的大小, bitmap 为空或已回收时返回 null
     */
    public static ImageSize computeScaledSize(Bitmap bitmap) {
        ImageSize mImageSize = new ImageSize();
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // A quality-100 JPEG round trip. Decoding with inJustDecodeBounds fills outWidth and
        // outHeight without allocating pixels.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapByteArr = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapByteArr, 0, bitmapByteArr.length, opts);
        // Integer quotients compare orientation coarsely. 500x300 gives 1 and 0, so the width
        // branch; 300x350 gives 0 and 0, so the height branch.
        int widthSteps = opts.outWidth / 400;
        int heightSteps = opts.outHeight / 400;

        if (widthSteps > heightSteps) {
            if (opts.outWidth >= 400) {
                mImageSize.setWidth(400);
                mImageSize.setHeight(400 * opts.outHeight / opts.outWidth);
            }else{
                mImageSize.setWidth(opts.outWidth);
                mImageSize.setHeight(opts.outHeight);
            }

            // The floor tests the source height, not the scaled one. 1000x100 first becomes
            // 400x40, then gets height 150 and width 1000*150/100 = 1500, capped to 400, giving
            // 400x150. 800x200 stays at 400x100.
            if (opts.outHeight < 150) {
                mImageSize.setHeight(150);
                int width = opts.outWidth * 150 / opts.outHeight;

                if (width > 400) {
                    mImageSize.setWidth(400);
                } else {
                    mImageSize.setWidth(width);
                }
            }
        } else {
            if (opts.outHeight >= 400) {
                mImageSize.setHeight(400);
                mImageSize.setWidth(400 * opts.outWidth / opts.outHeight);
            }else{
                mImageSize.setHeight(opts.outHeight);
                mImageSize.setWidth(opts.outWidth);
            }

            // Mirror of the width branch: 100x1000 becomes 40x400, then gets width 150 and height
            // 1500, capped to 400, giving 150x400.
            if (opts.outWidth < 150) {
                mImageSize.setWidth(150);
                int height = opts.outHeight * 150 / opts.outWidth;
                if (height > 400) {
                    mImageSize.setHeight(400);
                } else {
                    mImageSize.setHeight(height);
                }
            }
        }
        return mImageSize;
    }
}
