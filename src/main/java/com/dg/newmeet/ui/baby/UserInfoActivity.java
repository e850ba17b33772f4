/*
 * Shows another user's profile page, from which the viewer can open a chat or start a video call.
 * The page is opened either with a ContactInfo or with a user id. With a ContactInfo, the name,
 * tags, balance, total and one picture are bound at once. With a user id, the profile is loaded
 * over the network and bound when it arrives. targetUserId is set on both paths and is the id used
 * for chat, loading and calls, while liker and userInfo tell those later actions which data is at
 * hand.
 */
package com.dg.newmeet.ui.baby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.response.ContactInfo;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.ui.widget.banner.Banner;
import com.dg.newmeet.ui.widget.banner.BannerAdapter;
import com.dg.newmeet.utils.CountryUtils;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout tagLayout;
    private TextView titleText;
    private Banner bannerView;
    private UserBean userInfo;
    private ContactInfo liker;
    /**
     * The banner and the preview share this list: the preview opens on it at the tapped position,
     * so their orders always match.
     */
    private ArrayList<String> bannerImages = new ArrayList<>();
    /**
     * Builds center-cropped image views for the banner and fills each one from its URL through
     * ImageLoader.
     */
    private BannerAdapter<String, ImageView> bannerAdapter = new BannerAdapter<String, ImageView>() {
        @Override
        public ImageView createView(Context context) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void bindView(Context context, String imageUrl, ImageView imageView) {
            ImageLoader.loadImage(MeetApp.getContext(), imageUrl, imageView);
        }
    };

    private View balanceTip, totalTip;
    private TextView balanceText, totalText;
    private String targetUserId;

    public static void startWithLiker(Context context, ContactInfo info) {
        context.startActivity(new Intent(context, UserInfoActivity.class)
                .putExtra("liker", info));
    }

    public static void startWithUserId(Context context, String userId) {
        context.startActivity(new Intent(context, UserInfoActivity.class)
                .putExtra("userId", userId));
    }

    /**
     * Inflates with tagLayout as the parent but without attaching, so the item takes that parent's
     * layout params, then appends it; tags show in the order added, country before language.
     */
    private void addTag(String text, int icon) {
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_baby_info_tag_item,
                tagLayout, false);
        textView.setText(text);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        tagLayout.addView(textView);
    }

    private void bindIntentData() {
        tagLayout = findViewById(R.id.tag_layout);
        titleText = findViewById(R.id.tv_title);
        bannerView = findViewById(R.id.banner);
        bannerView.setAdapter(bannerAdapter);
        bannerView.setBannerHtoWRatio(1.05f);
        bannerView.setOnBannerClickListener(position -> {
            ImagePreviewActivity.start(UserInfoActivity.this, bannerImages, position);
        });
        balanceTip = findViewById(R.id.balance_tip);
        balanceText = findViewById(R.id.balance);
        totalTip = findViewById(R.id.total_tip);
        totalText = findViewById(R.id.total);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.iv_chat).setOnClickListener(this);
        findViewById(R.id.video_chat).setOnClickListener(this);

        // A liker extra takes precedence; the userId extra is read only when it is absent.
        liker = (ContactInfo) getIntent().getSerializableExtra("liker");
        if (liker != null) {
            targetUserId = liker.userId;
            if (!TextUtils.isEmpty(liker.country))
                addTag(CountryUtils.getCountryName(liker.country), CountryUtils.getCountryIcon(liker.country, R.drawable.meet_country_unknown_dark));
            if (!TextUtils.isEmpty(liker.lang))
                addTag(CountryUtils.getLanguageName(liker.lang), R.drawable.meet_tag_lang);

            titleText.setText(liker.name);

            // Balance and total are made visible only on this path; the loaded profile does not
            // touch them.
            balanceTip.setVisibility(View.VISIBLE);
            balanceText.setVisibility(View.VISIBLE);
            balanceText.setText(String.valueOf(liker.balance));
            totalTip.setVisibility(View.VISIBLE);
            totalText.setVisibility(View.VISIBLE);
            totalText.setText(String.valueOf(liker.amount));
            bannerImages.add(liker.icon);
            bannerView.setData(bannerImages);
        } else {
            targetUserId = getIntent().getStringExtra("userId");
            loadUserInfo();
        }
    }

    private void loadUserInfo() {
        // The request is queued through BaseActivity, and its result arrives in the callback
        // below.
        enqueueRequest(ApiClient.createService(UserApi.class).loadUserById(targetUserId), new ResponseCallback<UserBean>() {
            @Override
            public void onSuccess(UserBean data) {
                // A null body leaves the page without a name, tags or image and shows nothing;
                // only a failure shows the toast.
                if (data != null) {
                    userInfo = data;
                    if (!TextUtils.isEmpty(userInfo.getCountry()))
                        addTag(CountryUtils.getCountryName(userInfo.getCountry()), CountryUtils.getCountryIcon(userInfo.getCountry(), R.drawable.meet_country_unknown_dark));
                    if (!TextUtils.isEmpty(userInfo.getLang()))
                        addTag(CountryUtils.getLanguageName(userInfo.getLang()), R.drawable.meet_tag_lang);

                    titleText.setText(userInfo.getNickName());
                    bannerImages.add(userInfo.getAvatar());
                    bannerView.setData(bannerImages);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                showToastRes(R.string.request_fail_str);
            }
        });
    }

    private void openChat() {
        RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, targetUserId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // With no stored conversation, a new private one is built so the chat screen still
                // opens. Its title comes from liker, else the loaded profile, else an empty
                // string, as when the profile request has not yet returned.
                if (conversation == null) {
                    String name = "";
                    if (liker != null) {
                        name = liker.name;
                    } else if (userInfo != null) {
                        name = userInfo.getNickName();
                    }

                    conversation = Conversation.obtain(Conversation.ConversationType.PRIVATE, targetUserId, name);
                }
                ConversationActivity.start(UserInfoActivity.this, conversation);
            }

            // On an error the user stays on this page and gets no feedback.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    private void startVideoCall() {
        // The callee's gender is 1 when the current user is not a baby user, and 0 otherwise.
        int gender = !UserSessionManager.isBabyUser() ? 1 : 0;
        // Uses the fullest data at hand. With liker, balance and amount are added. With only the
        // loaded profile, the shorter VideoUserInfo is used. With neither, as while loading or
        // after a failed request, the call fetches the user by id itself.
        if (liker != null) {
            VideoChatActivity.startCall(this, "baby_like_list", new VideoUserInfo(Long.valueOf(liker.userId), liker.name, liker.icon, gender, liker.country, 0, true, liker.balance, liker.amount));
        } else if (userInfo != null) {
            VideoChatActivity.startCall(this, "baby_like_list", new VideoUserInfo(Long.parseLong(targetUserId), userInfo.getNickName(), userInfo.getAvatar(), gender, userInfo.getCountry(), 0, true));
        } else {
            VideoChatActivity.fetchUserAndCall(targetUserId, "baby_like_list", true, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.iv_chat:
                openChat();
                break;

            case R.id.video_chat:
                startVideoCall();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liker_info);
        bindIntentData();
    }
}
