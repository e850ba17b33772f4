/*
 * Handles the result of pinning or unpinning a conversation. On success it reloads the whole list
 * from the IM client, since pinning changes the order, and then closes the dialog; on failure it
 * shows a toast and leaves the dialog open.
 */
package com.dg.newmeet.im.chatlist;

import android.widget.Toast;

import com.dg.newmeet.im.helper.CustomDialog;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

class MoveToTopCallback extends RongIMClient.ResultCallback<Boolean> {
    final ConversationListFragment fragment;
    final CustomDialog.ImDialog dialog;

    MoveToTopCallback(ConversationListFragment fragment, Conversation c, CustomDialog.ImDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Boolean aBoolean) {
        fragment.loadConversations();
        dialog.dismiss();
    }

    @Override
    public void onError(RongIMClient.ErrorCode e) {
        Toast.makeText(fragment.getActivity(), R.string.movetop_fail, Toast.LENGTH_SHORT).show();
    }
}
