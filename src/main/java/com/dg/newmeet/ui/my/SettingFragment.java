/*
 * Settings screen that manages a daily time window stored in UserSessionManager, an About entry
 * and signing out. The RadioButton mirrors the stored enabled flag through refreshTimeSwitch,
 * which also redraws the window text. Turning the switch on goes through a dialog whose four
 * fields are checked as they are typed, and only its OK button saves the times and enables the
 * window; clicking the switch while it is on simply disables it. Sign-out either runs at once or
 * first shows a dialog with the account id and password, for a user without a third-party login
 * who is VIP or has a balance. signOut clears two stored config strings and calls the server; on
 * success it logs the session out and opens the login screen.
 */
package com.dg.newmeet.ui.my;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ServerException;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.network.response.BaseResponse;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import com.timmy.tdialog.TDialog;
import com.timmy.tdialog.base.BindViewHolder;
import com.timmy.tdialog.listener.OnBindViewListener;
import com.timmy.tdialog.listener.OnViewClickListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingFragment extends ContainerBaseFragment implements View.OnClickListener {

    private View rootView;
    private ImageView backIcon;
    private RadioButton timeSwitch;
    private TextView timeDurationText;
    private TextView signOutButton;
    private View aboutEntrance;
    /**
     * Cached copy of the stored enabled flag, refreshed by refreshTimeSwitch. onClick reads this
     * field rather than the RadioButton, because clicking a RadioButton has already checked it.
     */
    private boolean timeSwitchOn;
    /**
     * Set by the dialog's text watchers and read by its OK button. It is true while any of the
     * four fields holds an out-of-range value.
     */
    private boolean timeInputInvalid = false;

    /**
     * Fills the four time fields from stored values and validates them as they are typed. Text is
     * set before the watchers are attached, so prefilled values aren't validated and every flag,
     * timeInputInvalid included, starts false.
     */
    private void bindTimeInputs(BindViewHolder holder) {
        if (holder == null) {
            return;
        }

        TextView descTip = holder.getView(R.id.desc_tip);
        EditText startHour = holder.getView(R.id.start_hour);
        EditText startMinute = holder.getView(R.id.start_minute);
        EditText endHour = holder.getView(R.id.end_hour);
        EditText endMinute = holder.getView(R.id.end_minute);

        startHour.setText(formatTwoDigits(UserSessionManager.getOrderTimeStartHour()));
        startMinute.setText(formatTwoDigits(UserSessionManager.getOrderTimeStartMinute()));
        endHour.setText(formatTwoDigits(UserSessionManager.getOrderTimeEndHour()));
        endMinute.setText(formatTwoDigits(UserSessionManager.getOrderTimeEndMinute()));

        // One-element arrays let the anonymous watchers update these flags, since captured locals
        // must be effectively final. They live only as long as this binding of the dialog.
        boolean[] startHourInvalid = new boolean[] { false };
        boolean[] startMinuteInvalid = new boolean[] { false };
        boolean[] endHourInvalid = new boolean[] { false };
        boolean[] endMinuteInvalid = new boolean[] { false };
        // An error left from an earlier opening of the dialog must not refuse these values.
        timeInputInvalid = false;

        startHour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field returns before any update, so it keeps the flag from its last
                // non-empty value; the OK handler refuses empty fields separately.
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }

                int hour = Integer.parseInt(s.toString());
                // Hours up to 24 are accepted; 25 or more flags this field.
                startHourInvalid[0] = hour > 24;
                // Every watcher recomputes the OR of all four flags, so fixing one field clears
                // the error only if the others are valid too. For example, start hour 25 and end
                // minute 70 set it, and changing the start hour to 10 still leaves it set.
                timeInputInvalid = startHourInvalid[0] || startMinuteInvalid[0] ||
                        endHourInvalid[0] || endMinuteInvalid[0];

                // The tip turns red while any field is invalid, but the background below reflects
                // only this field's own test.
                descTip.setTextColor(container.getResources().getColor(
                        timeInputInvalid ? R.color.color_FE6969 : R.color.color_7A8FAC));

                startHour.setBackground(container.getResources().getDrawable(hour > 24 ?
                        R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        startMinute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }

                int minute = Integer.parseInt(s.toString());
                // Only values above 59 are flagged.
                startMinuteInvalid[0] = minute > 59;
                timeInputInvalid = startHourInvalid[0] || startMinuteInvalid[0] ||
                        endHourInvalid[0] || endMinuteInvalid[0];

                descTip.setTextColor(container.getResources().getColor(
                        timeInputInvalid ? R.color.color_FE6969 : R.color.color_7A8FAC));

                startMinute.setBackground(container.getResources().getDrawable(minute > 59 ?
                        R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The end fields repeat the start fields' rules: hours above 24 and minutes above 59 are
        // flagged.
        endHour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }

                int hour = Integer.parseInt(s.toString());
                endHourInvalid[0] = hour > 24;
                timeInputInvalid = startHourInvalid[0] || startMinuteInvalid[0] ||
                        endHourInvalid[0] || endMinuteInvalid[0];

                descTip.setTextColor(container.getResources().getColor(
                        timeInputInvalid ? R.color.color_FE6969 : R.color.color_7A8FAC));

                endHour.setBackground(container.getResources().getDrawable(hour > 24 ?
                        R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        endMinute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }

                int minute = Integer.parseInt(s.toString());
                endMinuteInvalid[0] = minute > 59;
                timeInputInvalid = startHourInvalid[0] || startMinuteInvalid[0] ||
                        endHourInvalid[0] || endMinuteInvalid[0];

                descTip.setTextColor(container.getResources().getColor(
                        timeInputInvalid ? R.color.color_FE6969 : R.color.color_7A8FAC));

                endMinute.setBackground(container.getResources().getDrawable(minute > 59 ?
                        R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Zero-pads to at least two digits. "%2d" turns 7 into " 7", and replacing the space gives
     * "07"; 12 stays "12", and wider values such as 123 are left unpadded.
     */
    private String formatTwoDigits(int timeValue) {
        return String.format("%2d", timeValue).replace(" ", "0");
    }

    /**
     * Re-reads the stored enabled flag into timeSwitchOn and the RadioButton, then redraws the
     * window text. It runs on view creation, after the switch is turned off, after the dialog's
     * buttons and on every dialog close.
     */
    private void refreshTimeSwitch() {
        timeSwitchOn = UserSessionManager.isTimeDurationEnabled();
        timeSwitch.setChecked(timeSwitchOn);

        refreshDurationText();
    }

    /**
     * Builds the window as "HH : MM - HH : MM" from the stored values; start 9:05 and end 18:30
     * show as "09 : 05 - 18 : 30".
     */
    private void refreshDurationText() {

        StringBuilder sb = new StringBuilder();
        sb.append(formatTwoDigits(UserSessionManager.getOrderTimeStartHour()))
                .append(" : ").append(formatTwoDigits(UserSessionManager.getOrderTimeStartMinute()))
                .append(" - ").append(formatTwoDigits(UserSessionManager.getOrderTimeEndHour()))
                .append(" : ").append(formatTwoDigits(UserSessionManager.getOrderTimeEndMinute()));

        timeDurationText.setText(sb.toString());
    }

    /**
     * Confirmation dialog before sign-out, showing the account id and password with localized
     * labels. Outside touches and the back key close it without signing out, because the key
     * listener returns false. Any button click closes it, and only OK calls signOut.
     */
    private void showLogoutDialog() {
        TDialog.Builder builder = new TDialog.Builder(container.getSupportFragmentManager());
        builder.setLayoutRes(R.layout.meet_dialog_login_exit);
        builder.setScreenWidthAspect(container, 0.8f);
        builder.setGravity(Gravity.CENTER);
        builder.setTag("DialogLoginExit");
        builder.setDimAmount(0.6f);
        builder.setCancelableOutside(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // do nothing
            }
        });
        builder.setOnBindViewListener(new OnBindViewListener() {
            @Override
            public void bindView(BindViewHolder holder) {

                // With no session user, the two text views keep their layout text.
                UserBean bean = UserSessionManager.getUserBean();
                if (bean != null) {
                    holder.setText(R.id.user_id,
                            MeetApp.getInstance().getString(R.string.meet_dialog_show_user_id) + " " + bean.getUserId());
                    holder.setText(R.id.user_password,
                            MeetApp.getInstance().getString(R.string.meet_dialog_show_user_password) + " " + bean.getPassword());
                }
            }
        });
        builder.addOnClickListener(R.id.btn_cancel, R.id.btn_ok);
        builder.setOnViewClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(BindViewHolder holder, View v, TDialog dialog) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        break;
                    case R.id.btn_ok:
                        signOut();
                        break;
                }

                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        builder.create().show();
    }

    /**
     * Dialog that edits the window. OK keeps the dialog open when a field is invalid or empty;
     * otherwise it stores all four values, enables the window, refreshes the switch and closes.
     * Cancel refreshes and closes without saving.
     */
    private void showTimeInputDialog() {
        TDialog.Builder builder = new TDialog.Builder(container.getSupportFragmentManager());
        builder.setLayoutRes(R.layout.meet_dialog_set_order_time);
        builder.setScreenWidthAspect(container, 0.8f);
        builder.setGravity(Gravity.CENTER);
        builder.setTag("DialogInputTimeOrder");
        builder.setDimAmount(0.6f);
        builder.setCancelableOutside(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.info(TAG, "login dialog dismiss");
                // Clicking the RadioButton checked it, so a dialog left without OK (outside touch,
                // back) puts the button back to the stored state.
                refreshTimeSwitch();
            }
        });
        builder.setOnBindViewListener(new OnBindViewListener() {
            @Override
            public void bindView(BindViewHolder holder) {
                bindTimeInputs(holder);
            }
        });
        builder.addOnClickListener(R.id.btn_cancel, R.id.btn_ok);
        builder.setOnViewClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(BindViewHolder holder, View v, TDialog dialog) {
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        break;
                    case R.id.btn_ok:
                        // Returning here skips both the refresh and the dismiss, so the dialog
                        // stays open for correction.
                        if (timeInputInvalid) {
                            showToastRes(R.string.meet_set_order_time_input_error_text);
                            return;
                        }

                        EditText startHour = holder.getView(R.id.start_hour);
                        EditText startMinute = holder.getView(R.id.start_minute);
                        EditText endHour = holder.getView(R.id.end_hour);
                        EditText endMinute = holder.getView(R.id.end_minute);
                        // An emptied field is refused like an invalid one.
                        if (TextUtils.isEmpty(startHour.getText()) || TextUtils.isEmpty(startMinute.getText())
                                || TextUtils.isEmpty(endHour.getText()) || TextUtils.isEmpty(endMinute.getText())) {
                            showToastRes(R.string.meet_set_order_time_input_error_text);
                            return;
                        }

                        // The four values are stored one by one and the enabled flag is set
                        // afterwards; this is reached only after both checks above pass.
                        UserSessionManager.setOrderTimeStartHour(Integer.parseInt(startHour.getText().toString()));
                        UserSessionManager.setOrderTimeStartMinute(Integer.parseInt(startMinute.getText().toString()));
                        UserSessionManager.setOrderTimeEndHour(Integer.parseInt(endHour.getText().toString()));
                        UserSessionManager.setOrderTimeEndMinute(Integer.parseInt(endMinute.getText().toString()));
                        UserSessionManager.setTimeDurationEnabled(true);
                        break;
                }

                refreshTimeSwitch();
                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        builder.create().show();
    }

    /**
     * The two config strings are cleared before the request is sent, so they stay cleared even if
     * sign-out fails. The loading indicator is dismissed in both callbacks.
     */
    private void signOut() {
        showLoading();
        ConfigPrefs.putString("k_s_u_id", "");
        ConfigPrefs.putString("k_s_u_p", "");

        ApiClient.createService(UserApi.class).signOut().enqueue(new Callback<BaseResponse>() {
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable error) {
                dismissLoading();
                showToastRes(R.string.meet_sign_out_error);
            }

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                dismissLoading();
                // A non-2xx status, a null body and an unsuccessful body all end in onFailure,
                // which shows the same error toast whatever Throwable it gets.
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable());
                    return;
                }

                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.isSuccess()) {
                    // The order is: session cleared, login screen started, toast shown, then
                    // presentAnim, the same call the back icon uses.
                    UserSessionManager.logout();

                    // after logout, jump to login page.
                    LoginActivity.start(container);
                    showToastRes(R.string.meet_sign_out_success);

                    presentAnim();
                } else {
                    onFailure(call, baseResponse == null ? new Throwable()
                            : new ServerException(baseResponse.getErrorCode(), baseResponse.getErrorMessage()));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v == backIcon) {
            presentAnim();
        } else if (v == timeSwitch) {

            // Clicking the switch while off only opens the dialog; the window is enabled when the
            // dialog's OK succeeds. Clicking it while on disables the window straight away.
            if (!timeSwitchOn) {
                showTimeInputDialog();
            } else {
                UserSessionManager.setTimeDurationEnabled(false);
                refreshTimeSwitch();
            }
        } else if (v == aboutEntrance) {

            // About opens through presentFragment without the flag argument used by the entries in
            // MyFragment.
            MEContainerActivity.presentFragment(getActivity(), AboutFragment.class, null);
        } else if (v == signOutButton) {

            // Users with a third-party login sign out with no prompt. Other users are prompted
            // only when VIP or holding a positive balance, so a user with neither signs out
            // directly.
            if (UserSessionManager.hasThirdPartyLogin()) {
                signOut();
            } else {
                // check if we should display tips...
                if (UserSessionManager.isVip() || UserSessionManager.getBalance() > 0) {
                    showLogoutDialog();
                } else {
                    signOut();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meet_my_setting_fragment, container, false);

        backIcon = rootView.findViewById(R.id.back_icon);
        timeSwitch = rootView.findViewById(R.id.time_switch);
        timeDurationText = rootView.findViewById(R.id.time_duration);

        signOutButton = rootView.findViewById(R.id.userid_login_button);
        aboutEntrance = rootView.findViewById(R.id.about);
        aboutEntrance.setOnClickListener(this);

        signOutButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        timeSwitch.setOnClickListener(this);

        // Baby users don't see the time window section.
        if (UserSessionManager.isBabyUser()) {
            View timeLayout = rootView.findViewById(R.id.time_layout);
            timeLayout.setVisibility(View.GONE);
        }

        // Syncs the RadioButton and the window text with the stored state before the view is
        // shown.
        refreshTimeSwitch();
        return rootView;
    }
}
