/*
 * Fetches the weekly per-day coin totals and the coin records of one day from BabyApi, each
 * wrapped as LiveData of Resource. Both methods override loadFromDb of a NetworkBoundResource to
 * make the network call instead of reading a database. The call runs on the io scheduler, and
 * results are delivered on the main thread into a MutableLiveData from which the returned LiveData
 * is built. A response that is null, not successful or has null data is routed to onError, so each
 * failure ends as an error Resource with null data and the Throwable's message.
 */
package com.dg.newmeet.ui.baby.gift;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NetworkBoundResource;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.CoinRecord;
import com.dg.newmeet.network.response.DailyCoins;
import com.dg.newmeet.network.response.DataResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GiftRepository {

    public static LiveData<Resource<List<DailyCoins>>> getWeeklyGifts() {
        return new NetworkBoundResource<List<DailyCoins>, Object>() {
            @Override
            protected LiveData<Resource<List<DailyCoins>>> loadFromDb() {
                MutableLiveData<Resource<List<DailyCoins>>> result = new MutableLiveData<>();
                // observeOn the main thread is required because MutableLiveData.setValue must be
                // called on the main thread.
                ApiClient.createService(BabyApi.class)
                        .getWeekGiftList()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new NoOpObserver<DataResponse<List<DailyCoins>>>() {
                            @Override
                            public void onNext(DataResponse<List<DailyCoins>> daily) {
                                super.onNext(daily);
                                if (daily != null && daily.isSuccess() && daily.data != null) {
                                    // The success Resource carries the list as received, which may
                                    // be empty.
                                    result.setValue(Resource.success(daily.data));
                                } else {
                                    onError(new Throwable("response is no success ！"));
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                super.onError(error);
                                // Data is null here, so observers keep whatever list they already
                                // show; the message is null if the Throwable has none.
                                result.setValue(Resource.error(null, error.getMessage()));
                            }
                        });
                return result;
            }
        }.asLiveData();
    }

    public static LiveData<Resource<List<CoinRecord>>> getDailyGifts(String day) {
        return new NetworkBoundResource<List<CoinRecord>, Object>() {
            @Override
            protected LiveData<Resource<List<CoinRecord>>> loadFromDb() {
                MutableLiveData<Resource<List<CoinRecord>>> result = new MutableLiveData<>();
                // The day string is passed through unchanged as the request argument.
                ApiClient.createService(BabyApi.class)
                        .getWeekGiftDetail(day)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new NoOpObserver<DataResponse<List<CoinRecord>>>() {
                            @Override
                            public void onNext(DataResponse<List<CoinRecord>> records) {
                                super.onNext(records);
                                if (records != null && records.isSuccess() && records.data != null) {
                                    result.setValue(Resource.success(records.data));
                                } else {
                                    onError(new Throwable("response is no success ！"));
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                super.onError(error);
                                result.setValue(Resource.error(null, error.getMessage()));
                            }
                        });
                return result;
            }
        }.asLiveData();
    }
}
