package com.dg.newmeet.im;

import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.ui.videochat.CallMode;
import com.dg.newmeet.utils.Logger;

/**
 * Opens the incoming call only when the server answers true for the chat. A null response, no
 * data or false is logged and the call is dropped. A request failure is only logged.
 */
class CallCheckCallback extends NoOpObserver<DataResponse<Boolean>> {

    final DelayedCallCheck owner;

    CallCheckCallback(DelayedCallCheck owner) {
        this.owner = owner;
    }

    @Override
    public void onNext(DataResponse<Boolean> result) {
        super.onNext(result);
        if (result != null && Boolean.TRUE.equals(result.data)) {
            VideoChatController.openVideoChat(this.owner.chatId, this.owner.userInfo, CallMode.BEINGCALL);
        } else {
            Logger.debug("VideoChatController", "invalid call msg");
        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        Logger.debug("VideoChatController", e.getMessage());
    }
}
