/*
 * Binds each EmojiBean to an item_emoji cell: the entry with id 0 is drawn as a delete icon, and
 * every other entry as its emoji text.
 */
package com.dg.newmeet.im.emoji;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.videochat.livechat.wemeet.R;

import java.util.List;

public class EmojiAdapter extends BaseQuickAdapter<EmojiBean, BaseViewHolder> {
    public EmojiAdapter(List<EmojiBean> data, int pageSize, int itemMargin) {
        super(R.layout.item_emoji, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, EmojiBean item) {
        // Returns early so the delete cell gets only the icon and no text.
        if (item.getId() == 0) {
            helper.setBackgroundRes(R.id.et_emoji, R.drawable.delete_icon);
            return;
        }
        helper.setText(R.id.et_emoji, item.getEmoji());
    }

}
