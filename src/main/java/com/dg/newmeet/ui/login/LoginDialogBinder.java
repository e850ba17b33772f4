package com.dg.newmeet.ui.login;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.videochat.livechat.wemeet.R;

import d.g.a.c.b_2;
import d.g.a.d.a_2;

/**
 * Masks the password field each time the dialog content is bound, whatever the shared
 * show-password flag holds.
 */
class LoginDialogBinder implements a_2 {
    LoginDialogBinder(LoginActivity loginActivity) {
    }

    @Override
    public void a(b_2 holder) {
        EditText inputPassword = (EditText) holder.d(R.id.input_password);
        inputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
