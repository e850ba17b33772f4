package com.dg.newmeet.im.conversation;

import android.view.View;
import android.view.ViewGroup;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.network.response.GiftListResponse;
import com.videochat.livechat.wemeet.R;

import java.util.List;

public class GiftAdapter extends d.c.a.c.a.a_2<GiftListResponse.GiftInfo, d.c.a.c.a.b_2> {

    private int itemHeight;

    /**
     * Only height is kept. Each created cell gets this fixed height.
     */
    public GiftAdapter(List<GiftListResponse.GiftInfo> items, int height, int columns, int spacing) {
        super(R.layout.item_gift, items);
        itemHeight = height;
    }

    @Override
    protected void a(d.c.a.c.a.b_2 helper, GiftListResponse.GiftInfo giftInfo) {
        // The price is shown as the bare number.
        helper.a(R.id.gift_txt, String.valueOf(giftInfo.price));
        ImageLoader.loadGiftImage(MeetApp.getAppContext(), giftInfo.icon, helper.e.findViewById(R.id.gift_img));
    }

    @Override
    protected d.c.a.c.a.b_2 c(ViewGroup parent, int viewType) {
        View view = a(viewType, parent);
        // Set on the inflated layout params before the holder is built, so every cell has the same
        // height regardless of its content.
        view.getLayoutParams().height = itemHeight;
        return a(view);
    }
}
