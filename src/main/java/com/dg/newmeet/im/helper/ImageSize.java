/*
 * Holds a width and height in pixels; both stay 0 until set.
 */
package com.dg.newmeet.im.helper;

/**
 * A display size in pixels, as ImageSizeCalculator works it out.
 */
public class ImageSize {
    private int width;
    private int height;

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
}
