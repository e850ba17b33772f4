/*
 * A centred, dimmed dialog that lets the user pick one currency code from a set of checkboxes and
 * save it. Each checkbox listener writes its code into selectedCurrency, and the OK button stores
 * that value under the ConfigPrefs key "k_gp_currency" and then reloads the currency icon.
 * Choosing the "empty" box stores an empty string, while pressing OK with nothing selected leaves
 * the stored preference unchanged. Showing the dialog also reports an analytics event.
 */
package com.dg.newmeet.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.CurrencyIconLoader;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.utils.DensityUtils;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;
import java.util.Map;

public class CurrencyDialog extends Dialog implements View.OnClickListener {

    /**
     * Holds the last toggled currency code; the empty string means nothing is chosen, and "empty"
     * marks an explicit choice to clear the preference.
     */
    private String selectedCurrency = "";

    public CurrencyDialog(Activity activity) {
        super(activity, R.style.DialogStyle);
        // Window attributes are applied before the content view is set; the constructor must run
        // both, then bind the checkboxes.
        applyDialogWindowStyle();
        setContentView(R.layout.test_currency_dialog);

        bindCurrencyOptions();
    }

    private void bindCurrencyOptions() {
        // Every box starts unchecked, and each listener overwrites the shared field. The last box
        // toggled wins, and unchecking any box clears the selection even if another box is still
        // checked.
        findViewById(R.id.ok).setOnClickListener(this);

        ((CheckBox)findViewById(R.id.sgd)).setChecked(false);
        ((CheckBox)findViewById(R.id.sgd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCurrency = isChecked? "SGD": "";
            }
        });

        ((CheckBox)findViewById(R.id.myr)).setChecked(false);
        ((CheckBox)findViewById(R.id.myr)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCurrency = isChecked? "MYR": "";
            }
        });

        ((CheckBox)findViewById(R.id.thb)).setChecked(false);
        ((CheckBox)findViewById(R.id.thb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCurrency = isChecked? "THB": "";
            }
        });

        ((CheckBox)findViewById(R.id.php)).setChecked(false);
        ((CheckBox)findViewById(R.id.php)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCurrency = isChecked? "PHP": "";
            }
        });

        ((CheckBox)findViewById(R.id.vnd)).setChecked(false);
        ((CheckBox)findViewById(R.id.vnd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCurrency = isChecked? "VND": "";
            }
        });

        ((CheckBox)findViewById(R.id.idr)).setChecked(false);
        ((CheckBox)findViewById(R.id.idr)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCurrency = isChecked? "IDR": "";
            }
        });

        ((CheckBox)findViewById(R.id.empty)).setChecked(false);
        ((CheckBox)findViewById(R.id.empty)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The "empty" box stores a marker, not an empty string, so that OK can tell "clear
                // the preference" apart from "nothing chosen".
                selectedCurrency = isChecked? "empty": "";
            }
        });
    }

    @Override
    public void show() {
        super.show();

        Map<String, Object> params = new HashMap<>();
        // The event is sent with an empty parameter map each time the dialog is shown.
        StatReporter.reportEvent("m_tip_bind_login_dialog", params);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void applyDialogWindowStyle() {
        Window dialogWindow = getWindow();
        // With no window there is nothing to style, and the dialog keeps its theme defaults.
        if (dialogWindow == null) return;

        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // For example, on a 1080 px wide screen the dialog is 864 px wide.
        lp.width = (int) (DensityUtils.getScreenWidth() * 0.8f); // 宽度为屏幕的0.8倍
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.7f;
        // This assignment replaces any flags the window already had, leaving only the dim flag
        // set.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; // 设置窗口后面的FLAG_DIM_BEHIND指示窗口后面的所有内容将会变暗
        lp.gravity = Gravity.CENTER;
        lp.format = PixelFormat.RGBA_8888;

        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // An empty selection skips saving and the icon reload, but the dialog still closes.
            if (!TextUtils.isEmpty(selectedCurrency)) {
                // The "empty" marker is saved as an empty string; any other code is saved as is,
                // and only then is the icon reloaded.
                ConfigPrefs.putString("k_gp_currency", selectedCurrency.equals("empty") ? "" : selectedCurrency);
                CurrencyIconLoader.loadCurrencyIcon();
            }

            dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
