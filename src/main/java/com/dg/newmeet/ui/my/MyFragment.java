/*
 * Shows the current user's profile page: avatar, nickname, id, VIP badge and coin balance, plus
 * entries that open other screens. onResume copies the session user from UserSessionManager into
 * userInfo and fills the header. Three paths call loadCoinNumber: onResume, onHiddenChanged when
 * the fragment becomes visible, and a bus event of value 4. loadCoinNumber fetches VIP status and
 * coins, writes them back into UserSessionManager and updates the badge and coin text. The
 * event-bus registration lasts from onCreate to onDestroy, which is wider than the view's life.
 * Every clickable view routes to one onClick, which tells them apart by comparing against the
 * stored view fields.
 */
package com.dg.newmeet.ui.my;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.VipStatus;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.login.LoginActivity;
import com.timmy.tdialog.TDialog;
import com.timmy.tdialog.base.BindViewHolder;
import com.timmy.tdialog.listener.OnBindViewListener;
import com.timmy.tdialog.listener.OnViewClickListener;
import com.videochat.livechat.wemeet.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private CircleImageView profileImage;
    private ImageView changeProfileIcon;
    private TextView userName;
    private TextView userIdText;
    private View vipEntrance;
    private TextView signInEntrance;
    private View settingEntrance;
    private View walletEntrance;
    private View feedbackEntrance;
    private View faqEntrance;
    /**
     * Snapshot of the session user taken in onResume. It is null until then, or when no user is
     * stored, and in that case the id dialog does not open.
     */
    private UserBean userInfo;
    private TextView coinNumber;
    private ImageView vipTipIcon;

    /**
     * The argument is the coinNumber field, which stays null until onCreateView runs. Because the
     * bus registers in onCreate, an event can arrive before the view exists, and this guard turns
     * that call into a no-op.
     */
    private void loadCoinNumber(TextView coinNumber) {

        if (coinNumber == null) {
            return;
        }

        ApiClient.createService(UserApi.class).getRemaining().enqueue(new Callback<DataResponse<VipStatus>>() {
            @Override
            public void onResponse(Call<DataResponse<VipStatus>> call, Response<DataResponse<VipStatus>> response) {
                DataResponse<VipStatus> remain = response.body();
                // A missing body, a failed result and absent data all go to onFailure, which does
                // nothing, so the coin text and badge keep whatever they showed before.
                if (remain == null || !remain.isSuccess() || remain.data == null) {
                    onFailure(call, new Throwable());
                    return;
                }

                VipStatus vipStatus = remain.data;

                // The new expiry is stored before isVip() is asked, so the badge is computed after
                // this response's value is in place.
                UserSessionManager.setVipExpireTime(vipStatus.getVipTime());
                vipTipIcon.setVisibility(UserSessionManager.isVip() ? View.VISIBLE : View.GONE);

                coinNumber.setText(String.valueOf(vipStatus.getCoin()));
                // SettingFragment checks this stored balance (getBalance() > 0) when deciding
                // whether sign-out needs a confirmation dialog.
                UserSessionManager.setBalance(vipStatus.getCoin());
            }

            @Override
            public void onFailure(Call<DataResponse<VipStatus>> call, Throwable error) {
                // nothing
            }
        });
    }

    /**
     * Copies the text as a plain-text clip; null or empty text leaves the clipboard untouched.
     */
    private void copyToClipboard(String text) {

        if (TextUtils.isEmpty(text)) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Sends one click report whose single parameter carries the given content id, such as "vip" or
     * "wallet" from onClick.
     */
    private void trackClickEvent(String contentId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("k_sb", contentId);
        StatReporter.reportClick("k_st", params);
    }

    /**
     * Opens a centred dialog, 80% of the screen wide, showing the user's id and password with a
     * copy button for each. Outside touches don't cancel it and the key listener consumes the back
     * key, so only the two copy buttons and the close icon dismiss it. Each copy button copies its
     * value, closes the dialog, then shows a confirmation toast.
     */
    private void showUserInfoDialog() {

        if (userInfo == null) {
            return;
        }

        TDialog.Builder builder = new TDialog.Builder(getActivity().getSupportFragmentManager());
        builder.setLayoutRes(R.layout.meet_dialog_show_user_info);
        builder.setScreenWidthAspect(getContext(), 0.8f);
        builder.setGravity(Gravity.CENTER);
        builder.setTag("DialogLogin");
        builder.setDimAmount(0.6f);
        builder.setCancelableOutside(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.setOnBindViewListener(new OnBindViewListener() {
            @Override
            public void bindView(BindViewHolder holder) {
                TextView userPassTextView = holder.getView(R.id.user_pass_value);
                TextView userIdTextView = holder.getView(R.id.user_id_value);
                userPassTextView.setText(userInfo.getPassword());
                userIdTextView.setText(userInfo.getUserId());
            }
        });
        builder.addOnClickListener(R.id.user_id_copy, R.id.user_pass_copy, R.id.close_icon);
        builder.setOnViewClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(BindViewHolder holder, View view, TDialog dialog) {
                switch (view.getId()) {
                    case R.id.user_id_copy:
                        copyToClipboard(userInfo.getUserId());
                        dialog.dismiss();
                        showToast(R.string.meet_copy_user_info_tip_message);
                        break;
                    case R.id.user_pass_copy:
                        copyToClipboard(userInfo.getPassword());
                        dialog.dismiss();
                        showToast(R.string.meet_copy_user_info_tip_message);
                        break;
                    case R.id.close_icon:
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for back marks the key as handled, so the dialog stays open;
                // other keys get default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        builder.create().show();
    }

    /**
     * Skips the toast when the fragment has no activity or the activity is finishing; the toast is
     * built on the application context.
     */
    protected void showToast(int resId) {

        if (getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(getActivity().getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        // Tapping the id line is the way into the id/password dialog.
        if (v == userIdText) {

            showUserInfoDialog();
        } else if (v == changeProfileIcon || v == profileImage || v == userName) {

            // For baby users the avatar and name do nothing, but the change-profile icon still
            // opens the editor. onResume shows that icon only when a Facebook or Google account is
            // bound.
            if ((v == profileImage || v == userName) && UserSessionManager.isBabyUser()) {
                return;
            }

            MEContainerActivity.presentFragmentWithFlags(getActivity(), MyEditFragment.class, null, 1);
        } else if (v == vipEntrance) {

            trackClickEvent("vip");

            // The VIP and wallet screens receive, in their arguments, which page opened them.
            Bundle arguments = new Bundle();
            arguments.putString("from_page", "MyFragment");

            MEContainerActivity.presentFragmentWithFlags(getActivity(), VipFragment.class, arguments, 1);
        } else if (v == signInEntrance) {

            LoginActivity.start(getActivity());
        } else if (v == settingEntrance) {

            MEContainerActivity.presentFragmentWithFlags(getActivity(), SettingFragment.class, null, 1);
        } else if (v == walletEntrance) {

            trackClickEvent("wallet");

            Bundle arguments = new Bundle();
            arguments.putString("key_from", "userinfo");

            MEContainerActivity.presentFragmentWithFlags(getActivity(), MyWalletFragment.class, arguments, 1);
        } else if (v == feedbackEntrance) {
            MEContainerActivity.presentFragmentWithFlags(getActivity(), FeedbackFragment.class, null, 1);
        } else if (v == faqEntrance) {
            // FAQ opens a web page fragment with a fixed address and a localized title.
            Bundle arguments = new Bundle();
            arguments.putString("url", "https://app.example/page/FAQ.html");
            arguments.putString("page_title", getString(R.string.meet_my_cell_faq));
            MEContainerActivity.presentFragmentWithFlags(getActivity(), WebPageFragment.class, arguments, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy. Because registration starts here and not in
        // onCreateView, bus events can be delivered while no view exists yet.
        EventPoster.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fgmt_my, container, false);

        profileImage = rootView.findViewById(R.id.profile_image);
        changeProfileIcon = rootView.findViewById(R.id.change_profile_icon);
        vipTipIcon = rootView.findViewById(R.id.vip_tip_icon);

        userName = rootView.findViewById(R.id.user_name);
        userIdText = rootView.findViewById(R.id.user_id);
        vipEntrance = rootView.findViewById(R.id.vip);

        signInEntrance = rootView.findViewById(R.id.sign_in_entrance);
        settingEntrance = rootView.findViewById(R.id.setting);
        walletEntrance = rootView.findViewById(R.id.wallet);
        feedbackEntrance = rootView.findViewById(R.id.feedback);
        faqEntrance = rootView.findViewById(R.id.faq);

        // All ten entries share this fragment as their listener, and onClick matches the clicked
        // view by identity.
        faqEntrance.setOnClickListener(this);
        feedbackEntrance.setOnClickListener(this);
        walletEntrance.setOnClickListener(this);
        settingEntrance.setOnClickListener(this);
        changeProfileIcon.setOnClickListener(this);
        userIdText.setOnClickListener(this);
        userName.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        vipEntrance.setOnClickListener(this);
        signInEntrance.setOnClickListener(this);

        coinNumber = rootView.findViewById(R.id.coin_number);

        rootView.findViewById(R.id.entry_test);

        // Baby users get neither the VIP nor the wallet entry.
        if (UserSessionManager.isBabyUser()) {
            vipEntrance.setVisibility(View.GONE);
            walletEntrance.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventPoster.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer event) {

        // Only event value 4 triggers a coin reload; any other Integer posted on the bus is
        // ignored here.
        if (event == 4) {
            loadCoinNumber(coinNumber);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // onResume isn't called when the fragment is merely shown or hidden inside its activity,
        // so becoming visible reloads the coin balance here. The header is not refreshed on this
        // path.
        if (!hidden) {
            loadCoinNumber(coinNumber);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden fragment skips both the header refresh and the coin request; onHiddenChanged
        // reloads the coins once it is shown.
        if (isHidden()) {
            return;
        }

        userInfo = UserSessionManager.getUserBean();

        if (userInfo != null) {

            userName.setText(userInfo.getNickName());
            userIdText.setText("ID " + userInfo.getUserId());
            vipTipIcon.setVisibility(UserSessionManager.isVip() ? View.VISIBLE : View.GONE);

            // With neither a Facebook nor a Google account bound, the sign-in entry is offered and
            // the change-profile icon is hidden. With either one bound, the reverse applies.
            if (TextUtils.isEmpty(userInfo.getFacebook()) && TextUtils.isEmpty(userInfo.getGoogle())) {
                signInEntrance.setVisibility(View.VISIBLE);
                changeProfileIcon.setVisibility(View.GONE);
            } else {
                signInEntrance.setVisibility(View.GONE);
                changeProfileIcon.setVisibility(View.VISIBLE);
            }

            // 1 Female
            int placeHolder = R.drawable.meet_default_header_icon_male;
            // Any sex value other than 1 gets the male placeholder, which also serves as the error
            // image.
            if (userInfo.sex == 1) {
                placeHolder = R.drawable.meet_default_header_icon_female;
            }

            RequestOptions options = new RequestOptions()
                    .placeholder(placeHolder)
                    .error(placeHolder);

            // Loading through the application instance ties the request to the app's lifecycle
            // rather than to this fragment's.
            Glide.with(MeetApp.getInstance())
                    .load(userInfo.getAvatar())
                    .apply(options)
                    .into(profileImage);
        } else {
            // Without a session user, the name and id text keep their layout values and only the
            // sign-in entry is shown.
            signInEntrance.setVisibility(View.VISIBLE);
            changeProfileIcon.setVisibility(View.GONE);
        }

        // The coin request runs whether or not a user is stored.
        loadCoinNumber(coinNumber);
    }
}
