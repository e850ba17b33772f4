/*
 * Hands the gift activities their gift lists as LiveData. Each getter switchMaps over a held
 * Resource: a null value, which both fields start with, triggers a repository request, while a
 * non-null value is re-emitted in a new MutableLiveData.
 */
package com.dg.newmeet.ui.baby.gift;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.CoinRecord;
import com.dg.newmeet.network.response.DailyCoins;

import java.util.List;

public class GiftViewModel extends ViewModel {

    private MutableLiveData<Resource<List<DailyCoins>>> weeklyGifts = new MutableLiveData<>(null);
    private MutableLiveData<Resource<List<CoinRecord>>> dailyGifts = new MutableLiveData<>(null);

    public LiveData<Resource<List<CoinRecord>>> getDailyGifts(String day) {
        // With no cached value the list is fetched from the network
        return Transformations.switchMap(dailyGifts, resource -> {
            if (resource == null) {
                return GiftRepository.getDailyGifts(day);
            } else {
                return new MutableLiveData<>(resource);
            }
        });
    }

    /**
     * Each call builds a new switchMap chain, so while weeklyGifts holds null every caller
     * triggers its own request.
     */
    public LiveData<Resource<List<DailyCoins>>> getWeeklyGifts() {
        return Transformations.switchMap(weeklyGifts, resource -> {
            if (resource == null) {
                return GiftRepository.getWeeklyGifts();
            } else {
                return new MutableLiveData<>(resource);
            }
        });
    }
}
