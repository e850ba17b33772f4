/*
 * Two-button dialog that closes on either button and runs the confirm listener only for the OK
 * button.
 */
package com.dg.newmeet.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.videochat.livechat.wemeet.R;

public class CommonDialog extends Dialog {

    public CommonDialog(Context context, final OnConfirmListener listener) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_common);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling the listener, so the dialog is already closing when
                // onConfirm runs. With a null listener, OK behaves like cancel.
                dismiss();
                if (v.getId() == R.id.btn_ok) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            }
        };
        findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
    }

    @Override
    public void show() {
        // Any exception from super.show() is caught and dropped, so callers never see it and the
        // dialog simply stays hidden.
        try {
            super.show();
        } catch (Exception e) {

        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }


}
