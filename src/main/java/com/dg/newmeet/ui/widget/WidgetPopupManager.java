/*
 * Holds one shared instance that prepares and shows floating popup views, and keeps dismiss
 * listeners grouped by dialog type. Showing a popup first calls onAttach with the activity and its
 * WindowManager. Its position is then restored, its view is created, and layout params are built
 * from its offsets and size. Finally onShow is called, but only if shouldShow returns true.
 * Positions are cached by popup class name, so popups of the same class share one Position object.
 * This class never adds a view to a window itself; the popup receives the WindowManager and the
 * params and must use them.
 */
package com.dg.newmeet.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.dg.newmeet.im.helper.CustomDialog;
import com.dg.newmeet.ui.benefit.DialogMarker;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WidgetPopupManager {

    /**
     * The first popup shown for a class stores its own Position object here, and later popups of
     * that class have that same object assigned to them, so offset changes made through it persist
     * across instances.
     */
    private Map<String, Position> positionCache = new ArrayMap<>();
    /**
     * Weak keys mean a listener entry disappears once nothing else references that listener, so
     * callers must keep their own strong reference.
     */
    private WeakHashMap<CustomDialog.DismissListener, Class<? extends DialogMarker>> dismissListeners =
            new WeakHashMap<>();

    private WidgetPopupManager() {
    }

    public static WidgetPopupManager getInstance() {
        return InstanceHolder.instance;
    }

    public static void showSafely(FragmentActivity fragmentActivity, Popup popup) {
        // Null or finishing activities are skipped, so no popup gets attached to an activity that
        // is going away.
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            getInstance().showPopup(fragmentActivity, popup);
        }
    }

    private void restorePosition(Popup popup) {
        Position position = positionCache.get(popup.getClass().getName());
        if (position == null) {
            //存入缓存
            position = popup.getPosition();
            positionCache.put(popup.getClass().getName(), position);
        } else {
            //从缓存中恢复
            popup.setPosition(position);
        }
    }

    public void showPopup(FragmentActivity fragmentActivity, Popup popup) {
        popup.onAttach(fragmentActivity, fragmentActivity.getWindowManager());

        restorePosition(popup);

        // The view returned by createView is not used here; the popup is expected to keep it
        // itself.
        resolveView(fragmentActivity, popup);
        buildLayoutParams(popup);
        // The popup is attached and receives its params even when it then declines to show.
        if (!popup.shouldShow()) {
            return;
        }
        popup.onShow();
    }

    private View resolveView(Activity fragmentActivity, Popup popup) {
        return popup.createView();
    }

    private WindowManager.LayoutParams buildLayoutParams(Popup popup) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        //设置相关属性
        layoutParams.format = PixelFormat.TRANSPARENT;
        // Touches outside the popup pass through to windows behind it, and the popup never takes
        // key focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-left gravity, x and y are pixel offsets from the window's top-left corner.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = popup.getOffsetX();
        layoutParams.y = popup.getOffsetY();
        layoutParams.width = popup.getWidth();
        layoutParams.height = popup.getHeight();
        popup.setLayoutParams(layoutParams);
        return layoutParams;
    }

    public void addDismissListener(
            CustomDialog.DismissListener dismissListener,
            Class<? extends DialogMarker> dialogClass
    ) {
        dismissListeners.put(dismissListener, dialogClass);
    }

    public void dismissByType(Class<? extends DialogMarker> clazz) {
        Set<Map.Entry<CustomDialog.DismissListener, Class<? extends DialogMarker>>> entries = dismissListeners.entrySet();
        for (Map.Entry<CustomDialog.DismissListener, Class<? extends DialogMarker>> listenerEntry : entries) {
            Class<? extends DialogMarker> dialogClass = listenerEntry.getValue();
            // Classes are compared by identity, so a listener registered for a subclass is not
            // triggered by its parent type. Listeners run during iteration of the weak map.
            if (dialogClass == clazz) {
                CustomDialog.DismissListener dismissListener = listenerEntry.getKey();
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        }
    }

    public static class Position {

        private int offsetX;
        private int offsetY;

        public Position(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }
    }

    /**
     * Subclasses provide the view, its size and the show decision; the position given to the
     * constructor may later be replaced by a cached Position shared with other instances of the
     * same class.
     */
    public static abstract class Popup<T extends Context> {

        protected WindowManager.LayoutParams layoutParams;
        protected Position position;

        public Popup(int offsetX, int offsetY) {
            this.position = new Position(offsetX, offsetY);
        }

        protected abstract void onAttach(T context, WindowManager windowManager);

        public Position getPosition() {
            return position;
        }

        public void setPosition(Position position) {
            this.position = position;
        }

        protected abstract View createView();

        protected abstract boolean shouldShow();

        protected abstract void onShow();

        public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
        }

        protected abstract int getWidth();

        protected abstract int getHeight();

        public int getOffsetX() {
            return position.getOffsetX();
        }

        public int getOffsetY() {
            return position.getOffsetY();
        }
    }

    private static class InstanceHolder {
        /**
         * The instance is created when the holder class is first loaded, which happens on the
         * first getInstance call.
         */
        private static WidgetPopupManager instance = new WidgetPopupManager();
    }
}
