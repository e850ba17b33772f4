/*
 * Handles the result of removing one conversation from the IM client, started by
 * ConversationListFragment's long-press dialog. On success it drops the row from the fragment's
 * two lists, redraws, updates the empty view and closes the dialog. On failure it shows a toast
 * and the dialog stays open.
 */
package com.dg.newmeet.im.chatlist;

import android.widget.Toast;

import com.dg.newmeet.im.conversation.ConversationItem;
import com.dg.newmeet.im.helper.CustomDialog;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;

class DeleteConversationCallback extends RongIMClient.ResultCallback<Boolean> {
    final ConversationListFragment fragment;
    final ConversationItem conversation;
    final CustomDialog.ImDialog dialog;

    DeleteConversationCallback(ConversationListFragment fragment, ConversationItem conversation, CustomDialog.ImDialog dialog) {
        this.fragment = fragment;
        this.conversation = conversation;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Boolean aBoolean) {
        // Removed from both lists, so the empty view follows the rows that are left.
        fragment.conversations.remove(conversation);
        fragment.displayList.remove(conversation);
        fragment.conversationAdapter.notifyDataSetChanged();
        fragment.updateEmptyView();
        // The dialog is dismissed only after the lists are updated.
        dialog.dismiss();
    }

    @Override
    public void onError(RongIMClient.ErrorCode e) {
        Toast.makeText(fragment.getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
    }
}
