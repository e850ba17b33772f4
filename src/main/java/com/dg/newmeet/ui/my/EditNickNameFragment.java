/*
 * Lets the user change their nickname. The field starts filled from the session's UserBean, if one
 * exists. Pressing the keyboard's Done action checks that the length is 3 to 17 characters, then
 * sends the new name through UserApi.updateProfile. A successful reply stores the returned user in
 * UserSessionManager, shows a toast and closes with presentAnim. A missing, failed or data-less
 * reply, or a network error, shows the error toast instead.
 */
package com.dg.newmeet.ui.my;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.videochat.livechat.wemeet.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditNickNameFragment extends ContainerBaseFragment implements View.OnClickListener{
    private View rootView;
    private ImageView backIcon;
    private ImageView clearIcon;
    private EditText nickNameInput;
    private UserBean currentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meet_my_edit_nick_fragment, container, false);
        backIcon = rootView.findViewById(R.id.back_icon);
        nickNameInput = rootView.findViewById(R.id.input_user_name);
        clearIcon = rootView.findViewById(R.id.clear_user_name);
        clearIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        nickNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; other editor actions are ignored.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    validateAndSubmit();
                }
                // Returning false lets the default handling of the editor action still run after
                // the submit.
                return false;
            }
        });

        currentUser = UserSessionManager.getUserBean();
        // With no user in the session, the field keeps whatever the layout inflated.
        if(currentUser != null){
            nickNameInput.setText(currentUser.getNickName());
        }

        nickNameInput.requestFocus();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v == null)return;
        if(v == backIcon){
            presentAnim();
        }else if(v == clearIcon){
            nickNameInput.setText("");
        }
    }

    private void validateAndSubmit(){
        String name = nickNameInput.getText().toString();
        int length = name.length();
        // The length is taken from the untrimmed text, so spaces count. "ab" (2) is rejected, a
        // 17-character name passes and an 18-character one is rejected.
        if(length < 3 || length > 17){
            showToastRes(R.string.meet_edit_nick_name_error);
            return;
        }

        changeNickname(name);
    }

    private void changeNickname(final String nickName){
        showLoading();
        UserApi userApi = ApiClient.createService(UserApi.class);
        userApi.updateProfile("",nickName).enqueue(new Callback<DataResponse<UserBean>>() {
            @Override
            public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> response) {
                dismissLoading();
                DataResponse<UserBean> res = response.body();
                UserBean userBean = null;
                // The assignment inside the condition captures res.data only when the body exists
                // and reports success.
                if(res != null && res.isSuccess() && (userBean = res.data) != null){
                    UserSessionManager.setUserBean(userBean,false);
                    MainThreadExecutor.post(() -> {
                        showToastRes(R.string.meet_change_nickname_suc_text);
                        presentAnim();
                    });
                }else{
                    // Sends the bad reply through the same error toast as a network failure;
                    // dismissLoading runs a second time there, after the call above.
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(Call<DataResponse<UserBean>> call, Throwable t) {
                MainThreadExecutor.post(() ->{
                    dismissLoading();
                    showToastRes(R.string.meet_change_nickname_error_text);
                });

            }
        });


    }
}
