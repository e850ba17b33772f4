/*
 * Checks an offline call with the server when its delay ends: validateChat runs for chatId on an
 * io thread, and CallCheckCallback gets the answer on the main thread and reads chatId and
 * userInfo back from this object to open the call.
 */
package com.dg.newmeet.im;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.api.ChatApi;
import com.dg.newmeet.ui.videochat.VideoUserInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

final class DelayedCallCheck implements Runnable {

    final String chatId;

    final VideoUserInfo userInfo;

    DelayedCallCheck(String chatId, VideoUserInfo userInfo) {
        this.chatId = chatId;
        this.userInfo = userInfo;
    }

    @Override
    public void run() {
        ApiClient.createService(ChatApi.class).validateChat(this.chatId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CallCheckCallback(this));
    }
}
