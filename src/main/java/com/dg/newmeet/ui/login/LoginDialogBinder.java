/*
 * Binds the login dialog layout by putting the password field into masked mode when the view is
 * bound. The activity passed to the constructor is not kept.
 */
package com.dg.newmeet.ui.login;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.videochat.livechat.wemeet.R;

import com.timmy.tdialog.base.BindViewHolder;
import com.timmy.tdialog.listener.OnBindViewListener;

class LoginDialogBinder implements OnBindViewListener {
    LoginDialogBinder(LoginActivity loginActivity) {
    }

    @Override
    public void bindView(BindViewHolder holder) {
        EditText inputPassword = holder.getView(R.id.input_password);
        inputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
