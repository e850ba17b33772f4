package com.dg.newmeet.ui.baby.gift;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.b0;
import androidx.lifecycle.s;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.CoinRecord;
import com.dg.newmeet.network.response.DailyCoins;

import java.util.List;

public class GiftViewModel extends b0 {

    /**
     * Both fields start null. Being private and not set in this class, they send every call to the
     * repository.
     */
    private s<Resource<List<DailyCoins>>> weeklyGifts = new s<>(null);
    private s<Resource<List<CoinRecord>>> dailyGifts = new s<>(null);

    /**
     * A non-null cached resource would be returned as is, whatever day is passed.
     */
    public LiveData<Resource<List<CoinRecord>>> getDailyGifts(String day) {
        // With no cached value the list is fetched from the network
        return a0.a(dailyGifts, resource -> {
            if (resource == null) {
                return GiftRepository.getDailyGifts(day);
            } else {
                return new s<>(resource);
            }
        });
    }

    public LiveData<Resource<List<DailyCoins>>> getWeeklyGifts() {
        return a0.a(weeklyGifts, resource -> {
            if (resource == null) {
                return GiftRepository.getWeeklyGifts();
            } else {
                return new s<>(resource);
            }
        });
    }
}
