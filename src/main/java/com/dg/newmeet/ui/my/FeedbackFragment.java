/*
 * Collects feedback text and an email address and sends both through UserApi.sendFeedback. Tapping
 * send checks the inputs in order: first that the trimmed content is non-empty, then that the
 * email is non-empty, then that it matches the email pattern. The first failing check shows its
 * toast and stops. A successful reply clears both fields. A failed or empty reply keeps the text
 * and shows a request-failure toast, unless the fragment is detached or its activity is finishing.
 */
package com.dg.newmeet.ui.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.BaseResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.videochat.livechat.wemeet.R;

import lib.ui.statusbar.StatusBarUtil;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackFragment extends ContainerBaseFragment implements View.OnClickListener {
    private View rootView;
    private ImageView backIcon;
    private EditText contentInput;
    private EditText emailInput;
    private TextView sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this.container is the host activity, which has a window and isFinishing, not the
        // container ViewGroup parameter used for inflating.
        StatusBarUtil.setColor(this.container,Color.LTGRAY);
        // With ADJUST_PAN the window pans to keep the focused field visible above the soft
        // keyboard instead of resizing.
        this.container.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        rootView =  inflater.inflate(R.layout.meet_my_feed_back_fragment,container,false);
        backIcon = rootView.findViewById(R.id.back_icon);
        contentInput = rootView.findViewById(R.id.input_content);
        emailInput = rootView.findViewById(R.id.input_email);
        sendButton = rootView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        return  rootView;
    }

    public static boolean isValidEmail(String email) {
        String regex = "^[a-z0-9A-Z]([-|.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(regex, email.trim());
    }

    private void hideKeyboard(){
        // Skips the keyboard call once the activity is finishing. Any focused field's keyboard is
        // dismissed through the email field's window token.
        if(container != null && !container.isFinishing()){
            InputMethodManager inputMethodManager =
                    (InputMethodManager)container.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null){
                inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(),0);
            }

        }
    }

    @Override
    public void onClick(View v) {
        if(v == null) return;
        if(v == backIcon){
            hideKeyboard();
            presentAnim();
        }else if(v == sendButton){
            String content = contentInput.getText().toString().trim();
            String email = "";
            // Zero means no error was found; string resource ids are positive, so tip > 0 below
            // detects one.
            int tip = 0;
            if(TextUtils.isEmpty(content)){
                tip = R.string.meet_input_content_error_text;
            }else {
                // The email is not trimmed here. "   " passes the empty check, then fails
                // isValidEmail, which trims it, so it gets the format error. It is also sent
                // untrimmed.
                email = emailInput.getText().toString();
                if(TextUtils.isEmpty(email)){
                    tip = R.string.meet_feedback_input_hint;
                }  else if (!isValidEmail(email)) {
                    tip = R.string.meet_email_format_error;
                }
            }

            if(tip > 0){
                showToastRes(tip);
                return;
            }

            showLoading();
            UserApi userApi = ApiClient.createService(UserApi.class);
            userApi.sendFeedback(email,content).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // Skips all UI work when the reply comes back after the fragment has left or
                    // its activity is closing.
                    if(isDetachedOrFinishing())return;
                    dismissLoading();
                    showToastRes(R.string.request_fail_str);
                }

                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if(isDetachedOrFinishing())return;
                    // A missing or failed body takes the failure path, so the typed text stays.
                    BaseResponse res = response.body();
                    if(res == null || !res.isSuccess()){
                        onFailure(call, new Throwable());
                        return;
                    }
                    // Both fields are cleared only after the server confirms success.
                    dismissLoading();
                    contentInput.setText("");
                    emailInput.setText("");
                    showToastRes(R.string.meet_feed_back_fragment_show_text);
                }
            });



        }
    }


}
