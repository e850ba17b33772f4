/*
 * Nine anchor points, the corners, edge midpoints and center of a view, about which a scale is
 * applied.
 */
package com.dg.newmeet.ui.widget.scaling;

public enum PivotPoint {
    LEFT_TOP,
    LEFT_CENTER,
    LEFT_BOTTOM,
    CENTER_TOP,
    CENTER,
    CENTER_BOTTOM,
    RIGHT_TOP,
    RIGHT_CENTER,
    RIGHT_BOTTOM
}
