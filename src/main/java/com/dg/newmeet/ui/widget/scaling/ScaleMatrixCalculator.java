/*
 * Builds the Matrix for a TextureView transform that places content of one size inside a view of
 * another. Each matrix is only a scale about a pivot given in view pixels. The factors are worked
 * out as if the content were first stretched to fill the view, so 1 means fill and content/view
 * means the content's own size. getMatrix maps each ScaleType to a fit, crop or native-size scale
 * with a PivotPoint, and pivotMatrix turns the pivot into coordinates.
 */
package com.dg.newmeet.ui.widget.scaling;

import android.graphics.Matrix;
import android.util.Size;

public class ScaleMatrixCalculator {
    /**
     * Sizes are expected to be nonzero: a zero dimension makes the float ratios below infinite or
     * NaN.
     */
    private Size contentSize;
    private Size viewSize;

    public ScaleMatrixCalculator(Size view, Size content) {
        this.viewSize = view;
        this.contentSize = content;
    }

    /**
     * Returns null for a ScaleType with no case here; VideoPlayer then leaves the view's transform
     * unchanged.
     */
    public Matrix getMatrix(ScaleType scaleType) {
        switch (scaleType) {
            case NONE:
                return this.noneMatrix();
            case FIT_XY:
                return this.fitXyMatrix();
            case FIT_CENTER:
                return this.fitCenterMatrix();
            case FIT_START:
                return this.fitStartMatrix();
            case FIT_END:
                return this.fitEndMatrix();
            case START_INSIDE:
                return this.startInsideMatrix();
            case CENTER_INSIDE:
                return this.centerInsideMatrix();
            case END_INSIDE:
                return this.endInsideMatrix();
            case LEFT_TOP:
                return this.scaleToViewMatrix(PivotPoint.LEFT_TOP);
            case LEFT_BOTTOM:
                return this.scaleToViewMatrix(PivotPoint.LEFT_BOTTOM);
            case LEFT_CENTER:
                return this.scaleToViewMatrix(PivotPoint.LEFT_CENTER);
            case RIGHT_TOP:
                return this.scaleToViewMatrix(PivotPoint.RIGHT_TOP);
            case RIGHT_BOTTOM:
                return this.scaleToViewMatrix(PivotPoint.RIGHT_BOTTOM);
            case RIGHT_CENTER:
                return this.scaleToViewMatrix(PivotPoint.RIGHT_CENTER);
            case CENTER_TOP:
                return this.scaleToViewMatrix(PivotPoint.CENTER_TOP);
            case CENTER:
                return this.scaleToViewMatrix(PivotPoint.CENTER);
            case CENTER_BOTTOM:
                return this.scaleToViewMatrix(PivotPoint.CENTER_BOTTOM);
            case LEFT_TOP_CROP:
                return this.cropMatrix(PivotPoint.LEFT_TOP);
            case LEFT_BOTTOM_CROP:
                return this.cropMatrix(PivotPoint.LEFT_BOTTOM);
            case LEFT_CENTER_CROP:
                return this.cropMatrix(PivotPoint.LEFT_CENTER);
            case RIGHT_TOP_CROP:
                return this.cropMatrix(PivotPoint.RIGHT_TOP);
            case RIGHT_BOTTOM_CROP:
                return this.cropMatrix(PivotPoint.RIGHT_BOTTOM);
            case RIGHT_CENTER_CROP:
                return this.cropMatrix(PivotPoint.RIGHT_CENTER);
            case CENTER_TOP_CROP:
                return this.cropMatrix(PivotPoint.CENTER_TOP);
            case CENTER_CROP:
                return this.cropMatrix(PivotPoint.CENTER);
            case CENTER_BOTTOM_CROP:
                return this.cropMatrix(PivotPoint.CENTER_BOTTOM);
            default:
                return null;
        }
    }

    private Matrix scaleMatrix(float scaleX, float scaleY, float x, float y) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, x, y);
        return matrix;
    }

    /**
     * Pivot coordinates come from the view size: for a 1080 x 1920 view, CENTER is (540, 960) and
     * RIGHT_BOTTOM is (1080, 1920). A value with no case falls through to the throw.
     */
    private Matrix pivotMatrix(float scaleX, float scaleY, PivotPoint point) {

        switch (point) {
            case LEFT_TOP:
                return scaleMatrix(scaleX, scaleY, 0, 0);
            case LEFT_CENTER:
                return scaleMatrix(scaleX, scaleY, 0, viewSize.getHeight() / 2.f);
            case LEFT_BOTTOM:
                return scaleMatrix(scaleX, scaleY, 0, viewSize.getHeight());
            case CENTER_TOP:
                return scaleMatrix(scaleX, scaleY, viewSize.getWidth() / 2.f, 0);
            case CENTER:
                return scaleMatrix(scaleX, scaleY, viewSize.getWidth() / 2.f, viewSize.getHeight() / 2.f);
            case CENTER_BOTTOM:
                return scaleMatrix(scaleX, scaleY, viewSize.getWidth() / 2.f, viewSize.getHeight());
            case RIGHT_TOP:
                return scaleMatrix(scaleX, scaleY, viewSize.getWidth(), 0);
            case RIGHT_CENTER:
                return scaleMatrix(scaleX, scaleY, viewSize.getWidth(), viewSize.getHeight() / 2.f);
            case RIGHT_BOTTOM:
                return scaleMatrix(scaleX, scaleY, viewSize.getWidth(), viewSize.getHeight());
        }
        throw new IllegalArgumentException("Illegal PivotPoint");
    }

    /**
     * Shows the content at its own pixel size from the top-left: a 540 x 960 video in a 1080 x
     * 1920 view gives a scale of 0.5, 0.5.
     */
    private Matrix noneMatrix() {
        float scaleX = contentSize.getWidth() / (float) viewSize.getWidth();
        float scaleY = contentSize.getHeight() / (float) viewSize.getHeight();
        return pivotMatrix(scaleX, scaleY, PivotPoint.LEFT_TOP);
    }

    /**
     * Identity scale, which leaves the content stretched over the whole view.
     */
    private Matrix fitXyMatrix() {
        float scaleX = 1.f;
        float scaleY = 1.f;
        return pivotMatrix(scaleX, scaleY, PivotPoint.LEFT_TOP);
    }

    /**
     * Uses the smaller view/content ratio for both axes so the whole content fits. Example: view
     * 1080 x 1920 and content 1920 x 1080 give ratios 0.5625 and 1.778, min 0.5625, so the scale
     * is 1 by 0.316 and the content is 1080 wide and about 608 high.
     */
    private Matrix fitMatrix(PivotPoint point) {
        float scaleX = viewSize.getWidth() / (float) contentSize.getWidth();
        float scaleY = viewSize.getHeight() / (float) contentSize.getHeight();
        float scaleMin = Math.min(scaleX, scaleY);
        scaleX = scaleMin / scaleX;
        scaleY = scaleMin / scaleY;
        return pivotMatrix(scaleX, scaleY, point);
    }


    private Matrix fitStartMatrix() {
        return fitMatrix(PivotPoint.LEFT_TOP);
    }

    private Matrix fitCenterMatrix() {
        return fitMatrix(PivotPoint.CENTER);
    }

    private Matrix fitEndMatrix() {
        return fitMatrix(PivotPoint.RIGHT_BOTTOM);
    }

    /**
     * Uses the larger ratio so the content covers the view and the overflow is clipped. With the
     * same example, max 1.778 gives a scale of 3.16 by 1, so the content is about 3413 wide by
     * 1920 high, anchored at the pivot.
     */
    private Matrix cropMatrix(PivotPoint point) {
        float scaleX = viewSize.getWidth() / (float) contentSize.getWidth();
        float scaleY = viewSize.getHeight() / (float) contentSize.getHeight();
        float scaleMax = Math.max(scaleX, scaleY);
        scaleX = scaleMax / scaleX;
        scaleY = scaleMax / scaleY;
        return pivotMatrix(scaleX, scaleY, point);
    }

    /**
     * Native content size like noneMatrix, but anchored at the given pivot, so the content may
     * overflow the view or leave gaps.
     */
    private Matrix scaleToViewMatrix(PivotPoint point) {
        float scaleX = contentSize.getWidth() / (float) viewSize.getWidth();
        float scaleY = contentSize.getHeight() / (float) viewSize.getHeight();

        return pivotMatrix(scaleX, scaleY, point);
    }

    // Content that fits the view keeps its own size; larger content is scaled down to fit.
    private Matrix startInsideMatrix() {
        if ((contentSize.getWidth() > viewSize.getWidth()) || (contentSize.getHeight() > viewSize.getHeight())) {
            return fitStartMatrix();
        }
        return scaleToViewMatrix(PivotPoint.LEFT_TOP);
    }

    /**
     * Same rule as startInsideMatrix, anchored at the center.
     */
    private Matrix centerInsideMatrix() {
        if ((contentSize.getWidth() > viewSize.getWidth()) || (contentSize.getHeight() > viewSize.getHeight())) {
            return fitCenterMatrix();
        }
        return scaleToViewMatrix(PivotPoint.CENTER);
    }

    /**
     * Same rule as startInsideMatrix, anchored at the bottom-right.
     */
    private Matrix endInsideMatrix() {
        if ((contentSize.getWidth() > viewSize.getWidth()) || (contentSize.getHeight() > viewSize.getHeight())) {
            return fitEndMatrix();
        }
        return scaleToViewMatrix(PivotPoint.RIGHT_BOTTOM);
    }
}
