/*
 * A process-wide cache of the gift catalogue, held in one static LiveData, with at most one list
 * request tracked at a time. load starts a request only when none is tracked. Its callback clears
 * the tracking only if it is still the current call, so a request cancelled by reset cannot clear
 * the one that replaced it. A successful answer with a list is posted to the LiveData, which
 * GiftDialog observes; a failure only logs and keeps the previous value.
 */
package com.dg.newmeet.ui.gift;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.api.GiftApi;
import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.utils.Logger;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the gift catalogue (api/gift/list) for the gift box and the chat gift panel. The list is
 * null until a load succeeds.
 */
public final class GiftManager {

    /**
     * Writes go through postValue, so they may come from any thread and reach observers on the
     * main thread.
     */
    private static final MutableLiveData<List<GiftListResponse.GiftInfo>> giftData = new MutableLiveData<>();
    private static Call<GiftListResponse> loadingCall;

    public static List<GiftListResponse.GiftInfo> getGiftList() {
        return giftData.getValue();
    }

    static LiveData<List<GiftListResponse.GiftInfo>> getGiftData() {
        return giftData;
    }

    /**
     * Loads the catalogue the first time the gift box is opened.
     */
    public static void onGiftButtonClick() {
        if (getGiftList() == null) {
            load();
        }
    }

    /**
     * Drops the held catalogue and loads it again.
     */
    public static void reset() {
        // Cancelling makes Retrofit report onFailure for the old call later; by then loadingCall
        // is the new call, so the check in the callback leaves it alone.
        giftData.postValue(null);
        if (loadingCall != null) {
            loadingCall.cancel();
            loadingCall = null;
        }
        load();
    }

    private static void load() {
        if (loadingCall != null) {
            return;
        }
        loadingCall = ApiClient.createService(GiftApi.class).getGiftList();
        loadingCall.enqueue(new Callback<GiftListResponse>() {
            @Override
            public void onResponse(Call<GiftListResponse> call, Response<GiftListResponse> response) {
                if (call == loadingCall) {
                    loadingCall = null;
                }
                GiftListResponse body = response.body();
                if (body != null && body.isSuccess() && body.gifts != null) {
                    giftData.postValue(body.gifts);
                }
            }

            @Override
            public void onFailure(Call<GiftListResponse> call, Throwable t) {
                if (call == loadingCall) {
                    loadingCall = null;
                }
                Logger.debug("GiftManager", "load gifts failed: " + t.getMessage());
            }
        });
    }
}
