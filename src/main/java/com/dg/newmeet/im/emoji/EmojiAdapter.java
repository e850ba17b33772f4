package com.dg.newmeet.im.emoji;

import com.videochat.livechat.wemeet.R;

import java.util.List;

public class EmojiAdapter extends d.c.a.c.a.a_2<EmojiBean, d.c.a.c.a.b_2> {
    public EmojiAdapter(List<EmojiBean> data, int pageSize, int itemMargin) {
        super(R.layout.item_emoji, data);
    }

    @Override
    protected void a(d.c.a.c.a.b_2 helper, EmojiBean item) {
        // Id 0 is reserved for the delete entry, which uses the delete_icon drawable instead of an
        // emoji string.
        if (item.getId() == 0) {
            helper.b(R.id.et_emoji, R.drawable.delete_icon);
            return;
        }
        helper.a(R.id.et_emoji, item.getEmoji());
    }

}
