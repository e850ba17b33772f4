/*
 * Builds and shows a configurable Android dialog from a layout resource. Builder collects the
 * layout, the window options, and per-view binders and click listeners. build passes it to the
 * constructor, which copies everything into final fields and converts the paddings from dp to
 * pixels. On its first call, show creates the ImDialog, applies the window settings, runs the
 * binders and attaches click handlers through a cached view lookup; later calls reuse that same
 * dialog. ImDialog forwards each dismiss to the optional DismissListener.
 */
package com.dg.newmeet.im.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDialog {
    /**
     * 使用 Builder 模式
     */

    private final int layoutRes;
    private final float dimAmount;

    private final Context context;
    private final int gravity;
    private final int paddingTop;
    private final int paddingLeft;
    private final int paddingBottom;
    private final int paddingRight;
    private final boolean cancelable;
    private final boolean canceledOnTouchOutside;

    private final List<Integer> bindIds;
    private final SparseArray<BindListener> binders;

    private final List<Integer> clickIds;
    private final SparseArray<ViewClickListener> clickListeners;
    private final DismissListener dismissListener;
    private final int height;

    private SparseArray<View> viewCache;
    private ImDialog dialog;

    /**
     * Needs a non-null context, because dpToPx reads its display metrics right here. The builder's
     * lists are assigned rather than copied, so ids added to the builder after build are still
     * seen when the dialog is first created.
     */
    public CustomDialog(Builder b) {
        context = b.context;
        layoutRes = b.layoutRes;
        gravity = b.gravity;
        paddingTop = dpToPx(b.paddingTop);
        paddingLeft = dpToPx(b.paddingLeft);
        paddingBottom = dpToPx(b.paddingBottom);
        paddingRight = dpToPx(b.paddingRight);
        cancelable = b.cancelable;
        canceledOnTouchOutside = b.canceledOnTouchOutside;

        bindIds = b.bindIds;
        binders = b.binders;

        clickIds = b.clickIds;
        clickListeners = b.clickListeners;
        dismissListener = b.dismissListener;
        dimAmount = b.dimAmount;
        height = b.height;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 15 dp at density 1.5 gives 22.5
     * + 0.5 = 23 px, and at density 2.0 gives 30 px.
     */
    private int dpToPx(int dpVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * Each view is looked up in the dialog's content once and cached by id. A miss is stored as
     * null, so it is looked up again on the next call. Only valid after setContentView has run in
     * createDialog.
     */
    private View findView(int id) {
        if (viewCache == null) viewCache = new SparseArray<>();
        View view = viewCache.get(id);
        if (view == null) {
            view = dialog.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    private void bindClicks() {
        if (clickIds == null) return;
        // Each registered id must exist in the layout, or a NullPointerException is thrown while
        // the dialog is being created. The listener is fetched from clickListeners at click time
        // and receives the clicked view plus this ImDialog.
        for (final int id : clickIds) {
            View view = findView(id);
            if (view == null) {
                throw new NullPointerException("\u70b9\u51fb\u56de\u8c03, \u5185\u90e8 View \u6ca1\u6709\u627e\u5230");
            }
            view.setOnClickListener(v -> {
                if (clickListeners == null) return;
                ViewClickListener listener = clickListeners.get(id);
                if (listener == null) return;
                listener.onViewClick(v, dialog);
            });
        }
    }

    /**
     * The content must be set before bindViews and bindClicks, because both search that content.
     * If the dialog has no window, the method returns early and the binders and click handlers are
     * never attached.
     */
    private void createDialog() {
        dialog = new ImDialog(context, dismissListener);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setContentView(layoutRes);
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setDimAmount(dimAmount);
        window.setGravity(gravity);
        window.getDecorView().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The width always fills the parent; only the height comes from the builder, and it is
        // WRAP_CONTENT by default.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        bindViews();
        bindClicks();
    }

    private void bindViews() {
        // 设置 View 内容
        if (bindIds == null || binders == null) return;
        // Same rule as for click ids: a missing view throws. The raw BindListener call passes the
        // view as whatever type the binder declared, so a wrong type parameter shows up as a
        // ClassCastException inside bind.
        for (final int id : bindIds) {
            View view = findView(id);
            if (view == null) {
                throw new NullPointerException("\u8bbe\u7f6e View \u5185\u5bb9, \u5185\u90e8 View \u6ca1\u6709\u627e\u5230");
            }
            BindListener bind = binders.get(id);
            //noinspection unchecked
            bind.bind(view);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Does nothing when the context is a finishing or destroyed Activity. Because the dialog is
     * built only once, the binders run only on the first show; showing again after a dismiss
     * redisplays the same views as they were left.
     */
    public void show() {
        // 如果是已销毁的 Activity, 则不进行 Dialog 显示
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) return;
        }
        if (dialog == null) createDialog();
        if (dialog.isShowing()) return;
        dialog.show();
    }

    public interface ViewClickListener {
        void onViewClick(View view, ImDialog dialog);
    }

    public interface BindListener<T> {
        void bind(T view);
    }

    public interface ToggleListener {
        void onToggle(boolean isToggled);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface ShowListener {
        void onShow(DialogInterface dialog);
    }

    /**
     * Defaults: centered, 15 dp left and right padding, 0 dp top and bottom padding, cancelable
     * both by back press and by outside touch, dim 0.5 and WRAP_CONTENT height.
     */
    public static class Builder {
        private Context context;
        private int layoutRes;
        private int gravity = Gravity.CENTER;
        private int paddingTop, paddingLeft = 15;
        private int paddingRight = 15, paddingBottom;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        private List<Integer> bindIds;
        private SparseArray<BindListener> binders;

        private List<Integer> clickIds;
        private SparseArray<ViewClickListener> clickListeners;

        private DismissListener dismissListener;
        private float dimAmount = 0.5f;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        /**
         * 设置 Dialog 显示位置
         *
         * @param gravity {@link Gravity}
         * @return Builder
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * 获取 View, 并绑定回调
         *
         * @param viewId View Id
         * @param binder BindListener
         * @param <T>    内部 View 类型
         * @return Builder
         */
        public <T> Builder addBinder(int viewId, BindListener<T> binder) {
            // A repeated view id is ignored, so the first binder registered for it is kept.
            if (bindIds == null) bindIds = new ArrayList<>();
            if (bindIds.contains(viewId)) return this;
            bindIds.add(viewId);
            if (binders == null) binders = new SparseArray<>();
            binders.put(viewId, binder);
            return this;
        }

        /**
         * As in addBinder, the first listener registered for an id wins.
         */
        public Builder addClickListener(int viewId, ViewClickListener listener) {
            if (clickIds == null) clickIds = new ArrayList<>();
            if (clickIds.contains(viewId)) return this;
            clickIds.add(viewId);
            if (clickListeners == null) clickListeners = new SparseArray<>();
            clickListeners.put(viewId, listener);
            return this;
        }

        /**
         * 设置 Dialog 外部容器的 Context
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * 设置 Dialog 是否可以被 Cancel
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }

        /**
         * 设置 Dialog 显示的 View 布局
         */
        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }
    }

    /**
     * Uses R.style.DialogStyle without a title bar. Because Dialog.cancel ends by calling dismiss,
     * back presses and outside touches also reach the DismissListener, after the base dismissal
     * has run.
     */
    public static class ImDialog extends Dialog {

        private DismissListener dismissListener;

        private ImDialog(Context context, DismissListener listener) {
            super(context, R.style.DialogStyle);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            dismissListener = listener;
        }

        @Override
        public void dismiss() {
            super.dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }
}
