/*
 * Shows one host's profile screen from a UserSummary passed in the launching intent, then fetches
 * the full UserProfile and fills the tags, title, description, banner and gift row from it.
 * onCreate reads the extras before initViews and loadBabyDetail, since both use baby.userId. The
 * banner may start with a video slide, whose thumbnail frame is cached in ImageCache under
 * videoPath, followed by avatar image slides; a tap opens the player or the image preview. The
 * chat and video buttons open a conversation or start a call, preferring fields from the fetched
 * detail and falling back to the summary when the detail has not arrived.
 */
package com.dg.newmeet.ui.baby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.cache.ImageCache;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.PriceConfig;
import com.dg.newmeet.network.response.UserProfile;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.PlayActivity;
import com.dg.newmeet.ui.benefit.BenefitFloatingView;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.ui.widget.WidgetPopupManager;
import com.dg.newmeet.ui.widget.banner.Banner;
import com.dg.newmeet.ui.widget.banner.BannerAdapter;
import com.dg.newmeet.utils.CommonConfigUtil;
import com.dg.newmeet.utils.CountryUtils;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.google.android.material.internal.FlowLayout;
import com.videochat.livechat.wemeet.R;

import com.bumptech.glide.Glide;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Handles the back, chat and video-chat button clicks itself through onClick, which dispatches on
 * the view id.
 */
public class BabyInfoActivity extends BaseActivity implements View.OnClickListener {
    
    private Banner bannerView;
    private FlowLayout tagLayout;
    private TextView titleView;
    private TextView descriptionView;
    private TextView likeCountView;
    private TextView costView;
    private LinearLayout giftLayout;
    
    /**
     * Frame grabbed from the intro video; read and written by bindView, loadThumbnail and the
     * background decode, and cleared in onDestroy.
     */
    private Bitmap thumbnail;
    /**
     * Set from the detail's videoIntroduction in bindBabyDetail and empty until then; used both as
     * the ImageCache key and as the path handed to the player.
     */
    private String videoPath;
    /**
     * The "from" extra; passed on to the conversation and call screens and to the show report.
     */
    private String source;
    
    /**
     * Summary from the intent, available from onCreate on, unlike babyDetail, which stays null
     * until the detail request succeeds and stays null if it fails.
     */
    private UserSummary baby;
    private UserProfile babyDetail;
    /**
     * Slides in banner order; when a video exists it is at index 0, which the click handler relies
     * on.
     */
    private List<BannerItem> bannerItems = new ArrayList<>();
    
    /**
     * Builds each slide as a FrameLayout holding a full-size cropped image and a centered play
     * icon; bindView finds both by id, so the ids set here must match.
     */
    private BannerAdapter<BannerItem, FrameLayout> bannerAdapter = new BannerAdapter<BannerItem, FrameLayout>() {
        @Override
        public FrameLayout createView(Context context) {
            FrameLayout layout = new FrameLayout(context);
            ImageView imageView = new ImageView(context);
            imageView.setId(R.id.meet_baby_info_banner_image);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(imageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            
            ImageView playBtn = new ImageView(context);
            playBtn.setId(R.id.meet_baby_info_banner_play_btn);
            playBtn.setImageResource(R.drawable.meet_common_play);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            layout.addView(playBtn, params);
            
            return layout;
        }
        
        @Override
        public void bindView(Context context, BannerItem item, FrameLayout layout) {
            ImageView imageView = layout.findViewById(R.id.meet_baby_info_banner_image);
            // The video slide carries the marker "video_thumbnail" in place of an image address;
            // its picture comes from the cached frame or a fresh decode.
            if (TextUtils.equals(item.url, "video_thumbnail")) {
                Bitmap bitmap = ImageCache.getInstance().get(videoPath);
                if (bitmap == null) {
                    loadThumbnail(imageView, videoPath);
                } else {
                    thumbnail = bitmap;
                    imageView.setImageBitmap(thumbnail);
                }
            } else {
                // Skips the load when the activity is finishing; the request uses the application
                // context, so it is not tied to this activity's lifecycle.
                if (!isFinishing()) {
                    Glide.with(MeetApp.getAppContext())
                            .load(item.url)
                            .centerCrop()
                            .placeholder(R.drawable.meet_baby_placeholder)
                            .error(R.drawable.meet_baby_placeholder)
                            .dontAnimate()
                            .into(imageView);
                }
            }
            
            ImageView playBtn = layout.findViewById(R.id.meet_baby_info_banner_play_btn);
            // Slide views can be rebound to other items, so visibility is set in both directions
            // rather than only shown for video.
            playBtn.setVisibility(item.video ? View.VISIBLE : View.GONE);
        }
    };
    
    /**
     * Launch helper; UserSummary travels as a Serializable extra that onCreate reads back, and
     * from may be null.
     */
    public static void start(Context context, UserSummary baby, String from) {
        context.startActivity(new Intent(context, BabyInfoActivity.class)
                .putExtra("baby", baby).putExtra("from", from));
    }
    
    /**
     * Shows the in-memory frame if one exists; otherwise shows the placeholder and, for a
     * non-empty path, decodes a frame off the main thread, caches it and posts it to the
     * ImageView.
     */
    private void loadThumbnail(ImageView imageView, String path) {
        if (null != thumbnail) {
            imageView.setImageBitmap(thumbnail);
            return;
        }
        
        imageView.setImageResource(R.drawable.meet_baby_placeholder);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        
        MainThreadExecutor.runAsync(() -> {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                // The overload with a header map accepts network URLs as well as local paths.
                retriever.setDataSource(path, new HashMap<String, String>());
                // With no time argument the retriever returns a representative frame, or null if
                // none can be found.
                thumbnail = retriever.getFrameAtTime();
                ImageCache.getInstance().put(videoPath, thumbnail);
                // The view update is posted back because views may only be touched on the main
                // thread.
                MainThreadExecutor.post(() -> imageView.setImageBitmap(thumbnail));
            } catch (Exception ex) {
                // Any failure leaves the placeholder showing.
                ex.printStackTrace();
            } finally {
                if (null != retriever) {
                    // release() is declared to throw IOException on newer platforms.
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void addGiftView(UserProfile.GiftItem gift) {
        LinearLayout item = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.received_gift_item, giftLayout, false);
        ImageView icon = item.findViewById(R.id.gift_icon);
        TextView count = item.findViewById(R.id.gift_count);
        count.setText("x " + gift.giftCount);

        Glide.with(MeetApp.getAppContext())
                .load(gift.giftUrl)
                .placeholder(R.drawable.meet_gift_icon_default)
                .error(R.drawable.meet_gift_icon_default)
                .dontAnimate().into(icon);

        // 每个礼物item的宽度：（屏幕宽度 - 20dp）/ 4
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
        // On a 1080px-wide screen at density 3, 20dp is 60px, so each cell is (1080 - 60) / 4 =
        // 255px; integer division drops any remainder.
        layoutParams.width = (getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(20)) / 4;
        giftLayout.addView(item, layoutParams);
    }

    /**
     * Fills the screen from the fetched profile; it appends to tagLayout and bannerItems without
     * clearing them, so it expects to run once per activity, while the gift row is cleared before
     * refilling.
     */
    private void bindBabyDetail(UserProfile baby) {
        if (!TextUtils.isEmpty(baby.country)) {
            addTagView(CountryUtils.getCountryName(baby.country),
                    CountryUtils.getCountryIcon(baby.country, R.drawable.meet_country_unknown_dark));
        }
        
        String language = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(baby.language)) {
            // Each comma-separated code becomes its own tag, so "en,es" gives two language tags.
            for (String lang : baby.language.split(",")) {
                addTagView(CountryUtils.getLanguageName(lang), R.drawable.meet_tag_lang);
            }
        }
        
        // Age is always tagged, even when it is 0.
        addTagView(String.valueOf(baby.age), R.drawable.meet_tag_age);
        titleView.setText(baby.nickName);
        
        if (baby.introduction != null) {
            // Picks the introduction in the device language, else falls back to "en"; if neither
            // key exists, get returns null and the description shows no text.
            String key = baby.introduction.containsKey(language) ? language : "en";
            descriptionView.setText(baby.introduction.get(key));
        }
        
        // The status icon comes from the intent's summary (this.baby), not the fetched profile;
        // any status other than online or busy clears the right-hand icon.
        if ("online".equals(this.baby.status)) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_baby_online, 0);
        } else if ("busy".equals(this.baby.status)) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_baby_busy, 0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        videoPath = baby.videoIntroduction;
        if (!TextUtils.isEmpty(videoPath)) {
            // The video slide is added before the avatars so that it sits at index 0 whenever
            // videoPath is set.
            bannerItems.add(new BannerItem("video_thumbnail", true));
        }
        if (!TextUtils.isEmpty(baby.avatar)) {
            // Avatar holds comma-separated URLs; each trimmed one becomes an image slide, so
            // "a.jpg, b.jpg" gives two slides.
            for (String url : baby.avatar.split(",")) {
                bannerItems.add(new BannerItem(url.trim(), false));
            }
        }
        bannerView.setData(bannerItems);

        giftLayout.removeAllViews();
        if (baby.gifts != null) {
            for (UserProfile.GiftItem gift : baby.gifts) {
                addGiftView(gift);
            }
        }
    }
    
    /**
     * iconRes is the drawable resource drawn left of the text.
     */
    private void addTagView(String text, int iconRes) {
        TextView label = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.layout_baby_info_tag_item, tagLayout, false);
        label.setText(text);
        label.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        tagLayout.addView(label);
    }
    
    /**
     * Shows the video chat price from the cached config; otherwise fetches it and writes it only
     * while the activity is still alive. A failed fetch leaves the view's layout text in place.
     */
    private void loadCost() {
        costView = findViewById(R.id.tv_cost);
        PriceConfig priceConfig = CommonConfigUtil.getPriceConfig();
        if (null != priceConfig) {
            costView.setText(String.valueOf(priceConfig.videoChatPrice));
        } else {
            CommonConfigUtil.loadPriceConfig(new ResponseCallback<PriceConfig>() {
                @Override
                public void onSuccess(PriceConfig data) {
                    if (!isFinishing() && !isDestroyed() && null != data && costView != null) {
                        costView.setText(String.valueOf(data.videoChatPrice));
                    }
                }
                
                @Override
                public void onFailure(Throwable error) {
                    
                }
            });
        }
    }
    
    private void initViews() {
        bannerView = findViewById(R.id.banner);
        likeCountView = findViewById(R.id.like_count);
        bannerView.setAdapter(bannerAdapter);
        bannerView.setBannerHtoWRatio(1.05f);
        // Tapping slide 0 while it is the video plays it; any other tap opens the preview with
        // only the image URLs.
        bannerView.setOnBannerClickListener(position -> {
            if (bannerItems.isEmpty()) {
                return;
            }
            
            if (position == 0 && bannerItems.get(position).video) {
                PlayActivity.start(BabyInfoActivity.this, videoPath, "");
            } else {
                ArrayList<String> imageUrls = new ArrayList<>();
                for (BannerItem item : bannerItems) {
                    if (!item.video) {
                        imageUrls.add(item.url);
                    }
                }
                // The preview list excludes the video, so the index shifts down by one when a
                // video slide leads: with a video and three images, tapping position 2 opens image
                // index 1.
                ImagePreviewActivity.start(BabyInfoActivity.this, imageUrls, !TextUtils.isEmpty(videoPath) ? position - 1 : position);
            }
        });

        tagLayout = findViewById(R.id.flow_layout);
        titleView = findViewById(R.id.tv_title);
        descriptionView = findViewById(R.id.tv_description);
        giftLayout = findViewById(R.id.id_gift_layout);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.iv_chat).setOnClickListener(this);
        findViewById(R.id.video_chat).setOnClickListener(this);
        loadCost();

        // 点赞数调整
        String key = "k_ba_li_c" + baby.userId;
        // A missing value reads as -1, which is below 500, so a first visit draws a new number.
        int count = ConfigPrefs.getInt(key, -1);
        if (count < 500) {
            // nextInt(4500) yields 0 to 4499, so the count lies in 500 to 4999; it is stored per
            // user id, so later visits show the same number.
            count = 500 + new Random().nextInt(5000 - 500);
            ConfigPrefs.putInt(key, count);
        }
        likeCountView.setText(String.valueOf(count));
    }

    /**
     * A null result is ignored, and a failure leaves the screen with only what initViews set.
     */
    private void loadBabyDetail() {
        BaseActivity.enqueueRequest(ApiClient.createService(BabyApi.class).getBabyInfo(baby.userId),
                new ResponseCallback<UserProfile>() {
                    @Override
                    public void onSuccess(UserProfile data) {
                        if (null != data) {
                            babyDetail = data;
                            bindBabyDetail(data);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
    }
    
    /**
     * Reuses an existing private conversation with this user or builds one titled with the best
     * known nickname; on error nothing opens.
     */
    private void openConversation() {
        RongIMClient.getInstance().getConversation(
                Conversation.ConversationType.PRIVATE, baby.userId, new RongIMClient.ResultCallback<Conversation>() {
                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
            
                    }
        
                    @Override
                    public void onSuccess(Conversation conversation) {
                        if (conversation == null) {
                            String nickName = baby.nickName;
                            if (babyDetail != null) {
                                nickName = babyDetail.nickName;
                            }
                            conversation = Conversation.obtain(Conversation.ConversationType.PRIVATE, baby.userId, nickName);
                        }
                        ConversationActivity.start(BabyInfoActivity.this, conversation, source);
                    }
                });
    }
    
    /**
     * Builds the callee info from the summary, overriding sex, age, first avatar, country and name
     * from the detail once it has loaded; without the detail, sex defaults to 1 and age to 0.
     */
    private void startVideoCall() {
        String name = baby.nickName;
        String icon = "";
        if (!TextUtils.isEmpty(baby.avatar)) {
            icon = baby.avatar.split(",")[0].trim();
        }
        String country = baby.country;
        int sex = 1;
        int age = 0;
        
        if (null != babyDetail) {
            sex = babyDetail.sex;
            age = babyDetail.age;
            
            if (!TextUtils.isEmpty(babyDetail.avatar)) {
                icon = babyDetail.avatar.split(",")[0].trim();
            }
            country = babyDetail.country;
            name = babyDetail.nickName;
        }
        
        // userId is a string here; parseLong throws NumberFormatException if it is not numeric.
        long id = Long.parseLong(baby.userId);
        VideoUserInfo userInfo = new VideoUserInfo(id, name, icon, sex, country, age, true);
        userInfo.signature = baby.status;
        // The from tag is "called_fragment" only when the screen was opened with that source,
        // otherwise "baby_detail".
        String from = "called_fragment".equals(source) ? source : "baby_detail";
        VideoChatActivity.startCall(this, from, userInfo, source);
    }

    @Override
    public void onClick(View v) {
        // Each action runs before its click report, and both reports carry the baby id.
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.iv_chat) {
            openConversation();
            HashMap<String, String> attach = new HashMap<>();
            attach.put("btn", "btn_msg");
            attach.put("baby_id", baby.userId);
            StatReporter.reportClick("m_baby", "p_baby_detail", attach);
        } else if (id == R.id.video_chat) {
            startVideoCall();
            HashMap<String, String> attach = new HashMap<>();
            attach.put("btn", "btn_video_chat");
            attach.put("baby_id", baby.userId);
            StatReporter.reportClick("m_baby", "p_baby_detail", attach);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_info);
        
        // The extras must be read before initViews, which builds a prefs key from baby.userId.
        baby = (UserSummary) getIntent().getSerializableExtra("baby");
        source = getIntent().getStringExtra("from");
        
        initViews();
        loadBabyDetail();
        HashMap<String, String> ext = new HashMap<>();
        ext.put("key_from", source);
        ext.put("attach_babyid", baby.userId);
        StatReporter.reportShow("m_baby", "p_baby_detail", ext);
        WidgetPopupManager.showSafely(this, new BenefitFloatingView("m_baby"));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference only; the bitmap stays in ImageCache for the next visit.
        thumbnail = null;
    }
    
    /**
     * One banner slide: either an image URL with video false, or the video marker with video true.
     */
    private class BannerItem {
        
        String url;
        boolean video;
        
        public BannerItem(String url, boolean video) {
            this.url = url;
            this.video = video;
        }
    }
}
