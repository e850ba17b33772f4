/*
 * Shows a VIP subscription dialog whose OK button dismisses it and then calls the optional
 * ConfirmListener.
 */
package com.dg.newmeet.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.videochat.livechat.wemeet.R;

public class SubVipDialog extends Dialog {

    public interface ConfirmListener {
        void onOkClick(SubVipDialog dialog);
    }

    public SubVipDialog(Context context, final ConfirmListener callback) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_subvip);

        // Dismisses for any clicked view, but calls back only for btn_ok and only when a listener
        // was given.
        View.OnClickListener listener = view -> {
            dismiss();
            if (view.getId() == R.id.btn_ok && callback != null) {
                callback.onOkClick(SubVipDialog.this);
            }
        };
        findViewById(R.id.btn_ok).setOnClickListener(listener);
    }

    @Override
    public void show() {
        // Exceptions from super.show are caught and dropped, so a failure to show never reaches
        // the caller.
        try {
            super.show();
        } catch (Exception e) {
            // a failure to show the dialog is ignored
        }
    }
}
