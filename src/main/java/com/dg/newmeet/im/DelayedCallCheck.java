package com.dg.newmeet.im;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.api.ChatApi;
import com.dg.newmeet.ui.videochat.VideoUserInfo;

import f.a.m.b.a_2;
import f.a.s.b_2;

/**
 * Runs after the offline-call delay. It asks the server to validate the chat id and passes the
 * stored chat and user on to CallCheckCallback.
 */
final class DelayedCallCheck implements Runnable {

    final String chatId;

    final VideoUserInfo userInfo;

    DelayedCallCheck(String chatId, VideoUserInfo userInfo) {
        this.chatId = chatId;
        this.userInfo = userInfo;
    }

    @Override
    public void run() {
        ApiClient.create(ChatApi.class).validateChat(this.chatId).b(b_2.a()).a(a_2.a()).a(new CallCheckCallback(this));
    }
}
