/*
 * Handles the three clickable ids of the account login dialog: closing it, submitting trimmed
 * credentials to LoginActivity.loginWithAccount, and toggling password visibility. The visibility
 * flag lives in a one-element array shared with LoginActivity, so the toggle state is kept outside
 * any single dialog instance.
 */
package com.dg.newmeet.ui.login;

import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.timmy.tdialog.TDialog;
import com.timmy.tdialog.base.BindViewHolder;
import com.timmy.tdialog.listener.OnViewClickListener;
import com.videochat.livechat.wemeet.R;

class LoginDialogClickListener implements OnViewClickListener {
    final LoginActivity activity;
    final boolean[] showPasswordState;

    LoginDialogClickListener(LoginActivity activity, boolean[] showPasswordState) {
        this.activity = activity;
        this.showPasswordState = showPasswordState;
    }

    @Override
    public void onViewClick(BindViewHolder holder, View v, TDialog dialog) {
        switch (v.getId()) {
            case R.id.close_icon: {
                dialog.dismiss();
                break;
            }
            case R.id.send_btn: {
                EditText inputUserId = holder.getView(R.id.input_user_id);
                EditText inputPassword = holder.getView(R.id.input_password);
                String userId = inputUserId.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();
                // Both fields are trimmed first, so whitespace-only input counts as empty and only
                // a toast is shown. A valid submit does not dismiss the dialog here.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
                    activity.showToast(activity.getResources().getString(R.string.meet_login_dialog_send_error_input));
                    return;
                }
                activity.loginWithAccount(userId, password);
                break;
            }
            case R.id.close_show_icon:
                // Flips the shared flag, then derives both the icon and the transformation from
                // its new value. For example, false becomes true, which shows the show-password
                // icon and plain text.
                showPasswordState[0] = !showPasswordState[0];
                holder.setImageResource(R.id.close_show_icon, showPasswordState[0] ? R.drawable.meet_login_show_password_icon : R.drawable.meet_login_close_password_icon);
                EditText inputPassword = holder.getView(R.id.input_password);
                inputPassword.setTransformationMethod(showPasswordState[0] ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                break;
        }
    }
}
