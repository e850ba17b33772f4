/*
 * Builds a paged grid of gifts inside a conversation screen and sends the gift a user taps to the
 * chat partner named by targetId. loadGifts is the entry point: it reads the gift list, finds the
 * pager and indicator views in the activity, and calls setupPager, which splits the list into
 * pages of eight grid items. Each page's adapter gets a click listener that calls sendGift.
 * sendGift charges the gift through the server and, on success, puts a gift message into the
 * conversation. The activity must be a ConversationActivity, because sendGift casts it to one.
 */
package com.dg.newmeet.im.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.im.conversation.GiftAdapter;
import com.dg.newmeet.im.conversation.PagerViewAdapter;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.im.message.MessageConst;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.GiftApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.network.response.WalletInfo;
import com.dg.newmeet.ui.gift.GiftManager;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.dg.newmeet.utils.GsonUtils;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GiftPanel {
    private Activity activity;
    private int width;
    private int itemSize;
    private String targetId;
    private List<GiftListResponse.GiftInfo> gifts;

    private ViewPager pager;
    private IndicatorView indicator;
    private LayoutInflater inflater;
    private List<View> pageViews;
    private PagerViewAdapter pagerAdapter;


    public GiftPanel(Activity activity, int width, String targetId) {
        this.activity = activity;
        this.width = width;
        this.targetId = targetId;

        // Half the given width, e.g. a width of 720 gives items of 360. Every page's GiftAdapter
        // receives this size.
        itemSize = this.width / 2;
    }

    /**
     * Posts the gift with the source "IM", and the reply is observed on the main thread so the
     * callback can touch the activity and its views.
     */
    private void sendGift(int code, String name, String icon, String targetId) {
        ApiClient.createService(GiftApi.class)
                .sendGift(code, targetId, "IM")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<WalletInfo>>() {
                    @Override
                    public void onNext(DataResponse<WalletInfo> response) {
                        super.onNext(response);
                        // The reply may arrive after the screen has closed, and in that case
                        // nothing is shown or sent.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // A reply that is null, unsuccessful or without wallet data opens the
                        // wallet screen, marked as coming from "imgift", instead of posting any
                        // message.
                        if (response == null || !response.isSuccess() || response.data == null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("key_from", "imgift");
                            MEContainerActivity.presentFragmentWithFlags(activity, MyWalletFragment.class, bundle, 1);
                            return;
                        }
                        final WalletInfo walletInfo = response.data;
                        final GiftMessage message = new GiftMessage();
                        message.setCode(code);
                        message.setName(name);
                        message.setIcon(icon);
                        // The gift's code, name and icon travel as JSON inside a custom message of
                        // the gift domain and IM subtype. It is addressed to targetId as a private
                        // conversation.
                        final ImCustomMessage imCustomMessage = new ImCustomMessage(MessageConst.DOMAIN_GIFT, MessageConst.SUBTYPE_GIFT_IM, GsonUtils.toJson(message));
                        final Message latestGiftMessage = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, imCustomMessage);
                        // The message is added as an outgoing SENT message and shown in the list
                        // without going through sendMessage.
                        if (walletInfo.isExchangeEnabled()) {
                            //只做消息插入
                            latestGiftMessage.setSentStatus(Message.SentStatus.SENT);
                            latestGiftMessage.setMessageDirection(Message.MessageDirection.SEND);
                            RongIMClient.getInstance().insertOutgoingMessage(latestGiftMessage.getConversationType(), latestGiftMessage.getTargetId(),
                                    latestGiftMessage.getSentStatus(), imCustomMessage, null);
                            ((ConversationActivity) activity).appendMessage(latestGiftMessage);
                        } else {
                            ((ConversationActivity) activity).sendMessage(latestGiftMessage);
                        }

                        // Success is reported with the gift code as a string, and only after a
                        // message was inserted or sent.
                        HashMap map = new HashMap<String, String>();
                        map.put("gift_item", code + "");
                        StatReporter.reportAction("m_im", "send_gift_success", map);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // Errors in the request stream only show a toast, with no wallet redirect
                        // and no message.
                        Toast.makeText(activity, R.string.chat_send_gift_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void bindClickListener(GiftAdapter adapter) {
        // position is within this page's adapter data, which is the page's sublist, so it indexes
        // that page and not the full gift list. The click is reported here whatever the later send
        // result is.
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            GiftListResponse.GiftInfo giftInfo = (GiftListResponse.GiftInfo) baseQuickAdapter.getData().get(position);
            sendGift(giftInfo.code, giftInfo.name, giftInfo.icon, targetId);
            HashMap map = new HashMap<String, String>();
            map.put("gift_item", giftInfo.code + "");
            StatReporter.reportClick("m_im", "p_im_chat", map);
        });
    }

    /****礼物列表****/
    //分页显示到PagerView
    private void setupPager() {
        // buildPages fills pageViews, the list handed to PagerViewAdapter in loadGifts, before the
        // adapter is attached to the pager.
        buildPages();
        pager.setAdapter(pagerAdapter);
        // Keeps the indicator on the selected page while the user swipes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setCurrentIndicator(position);
            }
        });
        // One indicator per page, with the initial selection taken from the pager's current item.
        indicator.setIndicatorCount(pager.getAdapter().getCount());
        indicator.setCurrentIndicator(pager.getCurrentItem());
    }

    private void buildPages() {
        int column = 4;
        int row = 2;
        int pageSize = row * column;
        // E.g. 19 gifts at 8 per page give ceil(19/8.0) = 3 pages: [0,8), [8,16) and a last page
        // [16,19) with 3 gifts.
        int pageNumber = (int) Math.ceil((gifts.size() * 1.0 / pageSize));
        for (int p = 0; p < pageNumber; p++) {
            RecyclerView itemRecyclerView = (RecyclerView) inflater.inflate(R.layout.item_gift_vprecy, pager, false);
            itemRecyclerView.setLayoutManager(new GridLayoutManager(activity, column));
            GiftAdapter adapter = null;
            // Only the last page may be short, so it ends at gifts.size(). Ending it at (p + 1) *
            // pageSize would run past the list.
            if (p == pageNumber - 1) {
                adapter = new GiftAdapter(gifts.subList(p * pageSize, gifts.size()), itemSize, p, pageSize);
            } else {
                adapter = new GiftAdapter(gifts.subList(p * pageSize, (p + 1) * pageSize), itemSize, p, pageSize);
            }
            bindClickListener(adapter);
            itemRecyclerView.setAdapter(adapter);
            pageViews.add(itemRecyclerView);
        }
    }

    public void loadGifts() {
        gifts = GiftManager.getGiftList();
        // With no gifts, the views are never looked up and the pager is left without an adapter.
        if (gifts == null || gifts.isEmpty()) {
            return;
        }
        pager = activity.findViewById(R.id.vp_gift);
        indicator = activity.findViewById(R.id.ind_gift);
        inflater = LayoutInflater.from(activity);
        pageViews = new ArrayList<>();
        pagerAdapter = new PagerViewAdapter(pageViews);
        setupPager();
    }

}
