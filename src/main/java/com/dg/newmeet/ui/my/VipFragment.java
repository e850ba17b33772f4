/*
 * Shows the VIP purchase screen: a rotating banner of features, three product cards and a buy
 * button. onCreate reads the source page and attached id from the arguments, registers for
 * EventBus and reports a show event. onCreateView wires the views, selects card 2 and starts three
 * requests: the product list, VIP status and current subscription. Products from the server are
 * bound to cards by their sort value, then Play Billing SKU details overwrite their prices and the
 * cards are bound again. The buy button sends the selected card's product into PayTypeDialog, and
 * onDestroy cancels requests, releases the banner and unregisters.
 */
package com.dg.newmeet.ui.my;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.VipConfig;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.PayApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PurchaseInfo;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.response.VipStatus;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.ui.SubVipDialog;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.ui.widget.banner.Banner;
import com.dg.newmeet.ui.widget.banner.BannerAdapter;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import lib.ui.statusbar.StatusBarUtil;
import com.videochat.livechat.wemeet.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipFragment extends ContainerBaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag when the subscription request fails.
     */
    public static final String TAG = VipFragment.class.getSimpleName();

    /**
     * Replaced as a whole on each successful product load; billing prices are later written into
     * these same objects, so cards and purchases see them.
     */
    private List<VipProduct> products = new ArrayList<>();
    /**
     * Rebuilt alongside products in the same order and passed as the SKU list to the billing
     * query.
     */
    private List<String> productIds = new ArrayList<>();
    /**
     * Set only by setCardSelected with selected true and never cleared; its tag holds the
     * VipProduct that the buy button purchases.
     */
    private View selectedCard;
    /**
     * Kept so cancelRequests can cancel it in onDestroy.
     */
    private Call<DataResponse<List<VipProduct>>> productsCall;
    private String babyId;
    /**
     * Stays "other" unless the arguments carry a non-empty "from_page"; it goes into every stat
     * event and picks the banner's starting page.
     */
    private String fromPage = "other";
    private TextView topTipView;
    /**
     * Always "VIP_SUB" after onCreate; it selects the "subs" billing query and is copied onto the
     * product before purchase.
     */
    private String productType;
    /**
     * Current subscription from loadUserInfo, null until that response arrives; a non-null value
     * lets the post-purchase subscription dialog appear.
     */
    private PurchaseInfo userInfo;
    private ImageView backIcon;
    private View cardOne, cardTwo, cardThree;
    private TextView sendButton;
    private Call<DataResponse<VipStatus>> vipInfoCall;
    private Banner banner;
    /**
     * Creates one BannerItemView per page and fills it from the matching BannerItem.
     */
    private BannerAdapter<BannerItem, BannerItemView> bannerAdapter = new BannerAdapter<BannerItem, BannerItemView>() {
        @Override
        public BannerItemView createView(Context context) {
            return new BannerItemView(context);
        }

        @Override
        public void bindView(Context context, BannerItem data, BannerItemView view) {
            view.bind(data);
        }
    };

    /**
     * Tags the card with its product so onClick can read it back, then fills title, price, hot
     * mark and discount. A discount of 20 shows the save text with "20%"; zero or less hides the
     * save text and its divider, and nothing here makes them visible again.
     */
    private void bindProductCard(View cardView, VipProduct data) {
        if (isDetachedOrFinishing()) {
            return;
        }
        if (cardView == null || data == null) {
            return;
        }
        cardView.setTag(data);
        final TextView dayNum = cardView.findViewById(R.id.day_num);
        TextView money = cardView.findViewById(R.id.money);
        money.setText(data.getShowPriceText());
        final TextView saveMoney = cardView.findViewById(R.id.save_money);
        View saveMoneyDividerLine = cardView.findViewById(R.id.card_save_divider_line);
        View hotIcon = cardView.findViewById(R.id.hot_icon);
        // Only hot == 1 shows the icon; any other value hides it.
        hotIcon.setVisibility(data.hot == 1 ? View.VISIBLE : View.GONE);

        dayNum.setText(data.title);
        if (data.discount > 0) {
            saveMoney.setText(MeetApp.getAppContext().getString(R.string.meet_vip_card_save_desc, String.valueOf(data.discount) + "%"));
        } else {
            saveMoney.setVisibility(View.GONE);
            saveMoneyDividerLine.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the selected state of the card's inner views so their selectors follow the choice;
     * deselecting leaves selectedCard as it was.
     */
    private void setCardSelected(View cardView, boolean selected) {
        if (selected) {
            selectedCard = cardView;
        }
        final TextView dayNum = cardView.findViewById(R.id.day_num);
        TextView money = cardView.findViewById(R.id.money);
        View saveMoneyDividerLine = cardView.findViewById(R.id.card_save_divider_line);
        final TextView saveMoney = cardView.findViewById(R.id.save_money);
        dayNum.setSelected(selected);
        money.setSelected(selected);
        saveMoney.setSelected(selected);
        saveMoneyDividerLine.setSelected(selected);

    }

    /**
     * Reports the click, then opens the subscription pay dialog or the one-off dialog, chosen by
     * isVipSubscription. The callback records which pay method was picked so the success stat and
     * the follow-up dialog can use it.
     */
    private void startPurchase(VipProduct product, boolean showSubDialog) {
        if (isDetachedOrFinishing()) {
            return;
        }
        if (product == null) {
            return;
        }
        reportButtonClick(product.productId);
        PayTypeDialog.PayCallbackAdapter payCallbackAdapter = new PayTypeDialog.PayCallbackAdapter() {
            // Null until a selection callback runs; if onSuccess comes first, the stat map gets a
            // null pay type.
            String payType;

            @Override
            public void onPaytmSelected() {
                super.onPaytmSelected();
                payType = "paytm";
            }

            @Override
            public void onGooglePaySelected() {
                super.onGooglePaySelected();
                payType = "gppay";
            }

            @Override
            public void onSuccess() {
                // The host may be gone by the time payment completes, so nothing is reported or
                // opened then.
                if (container == null || container.isFinishing()) {
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("key_from", fromPage);
                map.put("paytype", payType);
                map.put("prod_id", product.productId);
                map.put("price", product.getDisplayPriceText());
                map.put("attach_babyid", babyId);
                StatReporter.reportAction("k_vip", "paysuccess", map);
                // The subscription dialog needs all three conditions: a subscription product,
                // showSubDialog from the caller (userInfo was non-null at click time) and Google
                // Pay as the method.
                if (product.isVipSubscription() && showSubDialog) {
                    if (TextUtils.equals("gppay", payType)) {
                        new SubVipDialog(container, Dialog::dismiss).show();
                    }
                }
                // Runs after every successful payment, whichever method was used.
                LoginActivity.start(container);
            }
        };
        if (product.isVipSubscription()) {
            PayTypeDialog.showForSubscription(container, product, userInfo, fromPage, babyId, payCallbackAdapter);
        } else {
            PayTypeDialog.showWithTryPay(container, product, fromPage, babyId, payCallbackAdapter, true);
        }
    }

    /**
     * Sends a click stat holding the product id and the source page.
     */
    private void reportButtonClick(String productId) {
        Map<String, String> map = new HashMap<>();
        map.put("k_sb", productId);
        map.put("module", fromPage);
        StatReporter.reportClick("k_vip", map);
    }

    /**
     * While the close delay keeps the back icon hidden, the base preparation is skipped. backIcon
     * is assigned in onCreateView, so this must not run before it.
     */
    @Override
    public void prepareContainer() {
        if (backIcon.getVisibility() == View.VISIBLE) {
            super.prepareContainer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Tints the host's status bar before the layout is inflated.
        StatusBarUtil.setColor(this.container, Color.LTGRAY);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.meet_vip_fragment, container, false);
        topTipView = view.findViewById(R.id.top_tip);

        backIcon = view.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);

        initBanner(view);

        sendButton = view.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        final TextView matchButton = view.findViewById(R.id.match_button);

        final TextView freeMessage = view.findViewById(R.id.free_message);

        final TextView exclusionButton = view.findViewById(R.id.exclusion_button);


        cardOne = view.findViewById(R.id.card_ll_1);
        cardTwo = view.findViewById(R.id.card_ll_2);
        cardThree = view.findViewById(R.id.card_ll_3);
        // With the delay switch on, the back icon is INVISIBLE, so it keeps its space, and
        // reappears after closeDelaySecond seconds: a value of 3 gives 3000 ms.
        VipConfig vipConfig = VipConfig.load();
        if (vipConfig.closeDelaySwitch) {
            backIcon.setVisibility(View.INVISIBLE);
            MainThreadExecutor.postDelayed(() -> {
                backIcon.setVisibility(View.VISIBLE);
            }, vipConfig.closeDelaySecond * 1000);
        }

        cardOne.setOnClickListener(v -> selectCard(1));

        cardTwo.setOnClickListener(v -> selectCard(2));

        cardThree.setOnClickListener(v -> selectCard(3));
        // Card 2 is the default choice. Cards have no tag until products bind, so pressing buy
        // before then ends at the null check in onClick.
        selectCard(2);
        loadProducts();

        loadVipInfo();
        loadUserInfo();
        boolean directly = false;
        // The source page picks the banner's starting page, using the order built in initBanner:
        // boost_head opens on 3 (boost), WhoLikeFragment on 2 (likes), m_im on 1 (messages). Any
        // other source starts at page 0 and auto-plays at once.
        if ("boost_head".equals(fromPage)) {
            banner.setCurrentItem(3);
        } else if ("WhoLikeFragment".equals(fromPage)) {
            banner.setCurrentItem(2);
        } else if ("m_im".equals(fromPage)) {
            banner.setCurrentItem(1);
        } else {
            directly = true;
        }
        if (directly) {
            banner.setAutoPlay(true).start();
        } else {
            // A preset page stays on screen for about 4000 ms before the rotation begins: with a
            // 3000 ms interval the start is delayed by 1000 ms. If the interval is 4000 ms or
            // more, rotation starts immediately.
            int period = 4000;
            int delta = period - this.banner.getIntervalTime();
            if (delta > 0) { //等待一段时间后再开启自动轮播
                view.postDelayed(() -> {
                    // onDestroy may already have released and nulled the banner by the time this
                    // delayed task runs.
                    if (!isAdded()) {
                        return;
                    }
                    if (banner != null) {
                        this.banner.setAutoPlay(true).start();
                    }
                }, delta);
            } else {
                this.banner.setAutoPlay(true).start();
            }
        }

        return view;
    }

    /**
     * Marks exactly one of the three cards as selected, both the card and its inner views. An
     * index outside 1..3 deselects all of them, but selectedCard still points at the earlier card.
     */
    private void selectCard(int index) {
        cardOne.setSelected(index == 1);
        cardTwo.setSelected(index == 2);
        cardThree.setSelected(index == 3);
        setCardSelected(cardOne, index == 1);
        setCardSelected(cardTwo, index == 2);
        setCardSelected(cardThree, index == 3);
        refreshView();
    }

    /**
     * Builds five pages in a fixed order whose indices match the starting pages chosen in
     * onCreateView. The 10 dp top margin is converted to pixels, and because it is positive every
     * page pins its text to the top.
     */
    private void initBanner(View view) {
        banner = view.findViewById(R.id.banner);
        banner.setAdapter(bannerAdapter);
        List<BannerItem> data = new ArrayList<>();
        int marginTopSize = DensityUtils.dp2px(MeetApp.getAppContext(), 10);
        data.add(new BannerItem(R.drawable.meet_vip_top_match, getString(R.string.meet_vip_fragment_top_1_desc), marginTopSize));
        data.add(new BannerItem(R.drawable.meet_vip_top_message, getString(R.string.meet_vip_fragment_top_2_desc), marginTopSize));
        data.add(new BannerItem(R.drawable.meet_vip_top_like_me, getString(R.string.meet_vip_fragment_like_me), marginTopSize));
        data.add(new BannerItem(R.drawable.meet_vip_top_boost_me, getString(R.string.meet_vip_fragment_boost_me), marginTopSize));
        data.add(new BannerItem(R.drawable.meet_vip_top_logo, getString(R.string.meet_vip_fragment_top_3_desc), marginTopSize));
        banner.setData(data);
    }

    /**
     * Each field is nulled only when its call was actually cancelled here.
     */
    private void cancelRequests() {
        if (productsCall != null && !productsCall.isCanceled()) {
            productsCall.cancel();
            productsCall = null;
        }
        if (vipInfoCall != null && !vipInfoCall.isCanceled()) {
            vipInfoCall.cancel();
            vipInfoCall = null;
        }
    }

    /**
     * Undoes what onCreate and onCreateView set up: pending calls, the banner and its listener,
     * the EventBus registration and the billing listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequests();
        if (this.banner != null) {
            banner.setBannerPagerChangedListener(null);
            banner.release();
            banner = null;
        }
        EventBus.getDefault().unregister(this);
        BillingManager.getInstance().clearListener();
    }


    /**
     * Delivered on the main thread. Only the value 4 reloads status and subscription, and
     * loadVipInfo in turn posts the value 9.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer integer) {
        if (integer == 4) {
            Logger.info("Vip", "onEvent pay success");
            loadVipInfo();
            loadUserInfo();
        }
    }

    /**
     * Shows the expiry date from the cached session, formatted as yyyy.MM.dd; nothing here hides
     * the tip for a user who is not VIP.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserSessionManager.isVip()) {
            long vipExpireTime = UserSessionManager.getVipExpireTime();
            topTipView.setVisibility(View.VISIBLE);
            final String dateText = DateUtils.formatTimestamp(vipExpireTime, "yyyy.MM.dd");
            topTipView.setText(getResources().getString(R.string.meet_vip_remaining_day_count_desc, dateText));
        }


    }

    /**
     * Fetches products for productType in the stored Play currency. Null data leaves the old list
     * and cards untouched; a failure only hides the loading view.
     */
    private void loadProducts() {
        showLoading();
        productsCall = ApiClient.createService(UserApi.class).getCurrencyList(productType, ConfigPrefs.getGpCurrency());
        enqueueRequest(productsCall, new ResponseCallback<List<VipProduct>>() {

            @Override
            public void onFailure(Throwable t) {
                if (isDetachedOrFinishing()) {
                    return;
                }
                dismissLoading();
            }

            @Override
            public void onSuccess(List<VipProduct> data) {
                if (isDetachedOrFinishing()) {
                    return;
                }
                dismissLoading();
                if (data != null) {
                    products.clear();
                    products.addAll(data);
                    productIds.clear();
                    for (VipProduct product : products) {
                        productIds.add(product.productId);
                    }
                    refreshCardViews();
                    // "VIP_SUB" maps to the subscription SKU type "subs"; any other value is
                    // queried as one-off "inapp" items.
                    String type = productType.equals("VIP_SUB") ? "subs" : "inapp";
                    BillingManager.getInstance().querySkuDetails(type, productIds, new SkuDetailsListener(VipFragment.this));
                }
            }
        });
    }

    /**
     * Saves the returned expiry time and coin balance into the session first, so isVip below reads
     * the fresh values. An expiry of -1 hides the tip and returns before the integer 9 is posted.
     */
    private void loadVipInfo() {
        vipInfoCall = ApiClient.createService(UserApi.class).getRemaining();
        vipInfoCall.enqueue(new Callback<DataResponse<VipStatus>>() {
            @Override
            public void onFailure(Call<DataResponse<VipStatus>> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<DataResponse<VipStatus>> call, Response<DataResponse<VipStatus>> response) {
                if (isDetachedOrFinishing()) {
                    return;
                }
                DataResponse<VipStatus> body = response.body();
                if (body != null && body.isSuccess() && body.data != null) {
                    VipStatus data = body.data;
                    UserSessionManager.setVipExpireTime(data.getVipTime());
                    UserSessionManager.setBalance(data.getCoin());
                    if (data.getVipTime() == -1) {
                        topTipView.setVisibility(View.GONE);
                        return;
                    }
                    if (UserSessionManager.isVip()) {
                        topTipView.setVisibility(View.VISIBLE);
                        final String dateText = DateUtils.formatTimestamp(data.getVipTime(), "yyyy.MM.dd");
                        Logger.info("Vip", "new vip date is " + dateText);
                        topTipView.setText(getResources().getString(R.string.meet_vip_remaining_day_count_desc, dateText));
                    }
                    EventPoster.postInteger(9);
                } else {
                    // Routes a bad or empty body to the same onFailure as a network error.
                    onFailure(call, new Throwable());
                }
            }
        });
    }


    /**
     * Loads the current subscription into userInfo; a non-2xx response or a missing body is logged
     * through onFailure.
     */
    private void loadUserInfo() {
        ApiClient.createService(PayApi.class).getSubscriptionCurrent().enqueue(new Callback<DataResponse<PurchaseInfo>>() {
            @Override
            public void onFailure(Call<DataResponse<PurchaseInfo>> call, Throwable t) {
                Logger.debug(TAG, t.getMessage());
            }

            @Override
            public void onResponse(Call<DataResponse<PurchaseInfo>> call, Response<DataResponse<PurchaseInfo>> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, new Throwable("req server failed"));
                    return;
                }
                // The body's data can still be null here, and it is stored as it is.
                userInfo = response.body().data;
                refreshView();

            }
        });
    }

    private void refreshView() {
    }


    /**
     * Back runs the exit animation. Buy reads the product from the selected card's tag and turns
     * the presence of userInfo into the showSubDialog flag.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view == backIcon) {
            presentAnim();
        } else if (view == sendButton) {
            VipProduct product = (VipProduct) selectedCard.getTag();
            if (product == null) {
                return;
            }
            // Stamps the product with the current product type, overwriting the value the server
            // sent.
            product.type = productType;
            startPurchase(product, userInfo != null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingManager.getInstance().queryPurchaseAndConsume();
        EventBus.getDefault().register(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String fromPage = bundle.getString("from_page");
            this.babyId = bundle.getString("attach_babyid");
            if (!TextUtils.isEmpty(fromPage)) {
                this.fromPage = fromPage;
            }
        }
        productType = "VIP_SUB";
        Map<String, String> map = new HashMap<>();
        map.put("attach_babyid", babyId);
        map.put("key_from", fromPage);
        StatReporter.reportShow("k_vip", map);
    }

    /**
     * One banner page: a drawable resource, its caption and a text top margin in pixels.
     */
    public static class BannerItem {

        private Integer iconRes;
        private String text;
        private int topMargin;

        public BannerItem(Integer iconRes, String text, int topMargin) {
            this.iconRes = iconRes;
            this.text = text;
            this.topMargin = topMargin;
        }
    }

    /**
     * A full-page, center-cropped image with a bold white 25 sp caption laid over it.
     */
    public static class BannerItemView extends FrameLayout {

        ImageView imageView;
        TextView textView;

        public BannerItemView(Context context) {
            super(context);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(25);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textView.setTextColor(MeetApp.getAppContext().getResources().getColor(R.color.common_white));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(textView, params);
        }

        public void bind(BannerItem bannerItem) {
            Glide.with(MeetApp.getAppContext()).load(bannerItem.iconRes).into(imageView);
            textView.setText(bannerItem.text);
            // The cast works because FrameLayout swaps the plain params passed to addView for its
            // own LayoutParams type when the view is added.
            LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
            // A positive margin pins the caption to the top center at that offset; zero or less
            // centers it.
            if (bannerItem.topMargin > 0) {
                layoutParams.topMargin = bannerItem.topMargin;
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                layoutParams.gravity = Gravity.CENTER;
            }
            textView.setLayoutParams(layoutParams);
        }


    }

    /**
     * Holds the fragment weakly so a pending billing query does not keep it alive; the result is
     * dropped once the fragment is collected or no longer added.
     */
    private static class SkuDetailsListener implements SkuDetailsResponseListener {

        private WeakReference<VipFragment> fragment;

        public SkuDetailsListener(VipFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> details) {
            if (fragment.get() == null) {
                return;
            }
            if (!fragment.get().isAdded()) {
                return;
            }
            fragment.get().onProductDetails(details);
        }

    }

    /**
     * Puts each product on the card whose number equals its sort value; other sort values are
     * skipped, and if two products share a sort the later one in the list is what the card shows.
     */
    private void refreshCardViews() {
        if (products == null) {
            return;
        }
        for (VipProduct product : products) {
            if (product == null) {
                continue;
            }
            if (product.sort == 1) {
                bindProductCard(cardOne, product);
            } else if (product.sort == 2) {
                bindProductCard(cardTwo, product);
            } else if (product.sort == 3) {
                bindProductCard(cardThree, product);
            }
        }
        refreshView();
    }

    /**
     * Matches billing details to products by SKU id and copies the localized price, the micro
     * amount (1990000 micros is 1.99) and the currency code, then rebinds the cards. A null or
     * empty list keeps the server prices, and products with no matching SKU keep theirs.
     */
    public void onProductDetails(List<SkuDetails> details) {
        if (isDetachedOrFinishing()) {
            return;
        }
        if (details == null || details.isEmpty()) {
            return;
        }
        for (VipProduct product : products) {
            for (SkuDetails detail : details) {
                if (TextUtils.equals(product.productId, detail.getSku())) {
                    product.localizedPrice = detail.getPrice();
                    product.priceMicros = detail.getPriceAmountMicros();
                    product.currency = detail.getPriceCurrencyCode();
                    break;
                }
            }
        }
        refreshCardViews();
    }


}
