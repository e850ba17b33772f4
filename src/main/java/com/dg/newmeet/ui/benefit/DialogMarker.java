package com.dg.newmeet.ui.benefit;

/**
 * Marker type passed to WidgetPopupManager to dismiss related popups.
 */
public class DialogMarker {
}
