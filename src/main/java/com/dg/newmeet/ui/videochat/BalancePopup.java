/*
 * Shows a small popup holding two numbers from the caller, the remaining coins and the personal
 * count, each written as plain decimal text into an inflated layout, and lets it take touches
 * outside its window.
 */
package com.dg.newmeet.ui.videochat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.videochat.livechat.wemeet.R;

public class BalancePopup extends PopupWindow {

    /**
     * Only builds the content and settings; the caller places it, as bindUserInfo does with
     * showAsDropDown under the balance label.
     */
    public BalancePopup(Context context, int remain, int personalCount) {
        super(context);
        View baseView = LayoutInflater.from(context).inflate(R.layout.layout_balance_pop, null);
        ((TextView)baseView.findViewById(R.id.tv_balance)).setText(String.valueOf(remain));
        ((TextView)baseView.findViewById(R.id.tv_total)).setText(String.valueOf(personalCount));
        setContentView(baseView);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
    }
}
