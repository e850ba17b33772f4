/*
 * Observer for the accept-video request that VideoChatViewModel.fakeCallAccept sends on the main
 * thread; each result is first handed to the base observer and then only logged.
 */
package com.dg.newmeet.ui.videochat;

import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.utils.Logger;

public final class FakeCallAcceptCallback extends NoOpObserver<DataResponse> {
    @Override
    public void onNext(DataResponse t) {
        super.onNext(t);
        Logger.debug("VideoChatActivity", "fakeCallAccept response success");
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        Logger.debug("VideoChatActivity", "fakeCallAccept response failed: \n" + e.getMessage());
    }

    /**
     * Package-private, so only code in this package can create it.
     */
    FakeCallAcceptCallback() {
    }
}
