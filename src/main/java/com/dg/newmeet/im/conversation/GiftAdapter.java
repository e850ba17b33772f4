/*
 * Shows gifts in cells of a fixed height, each with the gift icon and its price as text. The
 * height given to the constructor is applied when each cell is created, so the price and image
 * binding in convert never has to resize anything.
 */
package com.dg.newmeet.im.conversation;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.network.response.GiftListResponse;
import com.videochat.livechat.wemeet.R;

import java.util.List;

public class GiftAdapter extends BaseQuickAdapter<GiftListResponse.GiftInfo, BaseViewHolder> {

    private int itemHeight;

    public GiftAdapter(List<GiftListResponse.GiftInfo> items, int height, int columns, int spacing) {
        super(R.layout.item_gift, items);
        itemHeight = height;
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftListResponse.GiftInfo giftInfo) {
        helper.setText(R.id.gift_txt, String.valueOf(giftInfo.price));
        ImageLoader.loadGiftImage(MeetApp.getAppContext(), giftInfo.icon, helper.itemView.findViewById(R.id.gift_img));
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        View view = getItemView(R.layout.item_gift, parent);
        // Sets the height on the inflated layout's params before the holder is built, so every
        // gift cell, new or recycled, keeps the same height.
        view.getLayoutParams().height = itemHeight;
        return createBaseViewHolder(view);
    }
}
