package com.dg.newmeet.ui.baby.gift;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.s;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NetworkBoundResource;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.CoinRecord;
import com.dg.newmeet.network.response.DailyCoins;
import com.dg.newmeet.network.response.DataResponse;

import f.a.m.b.a_2;
import f.a.s.b_2;

import java.util.List;

/**
 * Each call builds a new resource and starts its own request. Nothing is shared between calls.
 */
public class GiftRepository {

    public static LiveData<Resource<List<DailyCoins>>> getWeeklyGifts() {
        return new NetworkBoundResource<List<DailyCoins>, Object>() {
            @Override
            protected LiveData<Resource<List<DailyCoins>>> createCall() {
                s<Resource<List<DailyCoins>>> result = new s<>();
                ApiClient.create(BabyApi.class)
                        .getWeeklyGifts()
                        .b(b_2.a())
                        .a(a_2.a())
                        .a(new NoOpObserver<DataResponse<List<DailyCoins>>>() {
                            @Override
                            public void a(DataResponse<List<DailyCoins>> daily) {
                                super.a(daily);
                                // Success needs a non-null response flagged as successful with
                                // non-null data. An empty list still counts as success.
                                if (daily != null && daily.isSuccess() && daily.data != null) {
                                    result.b(Resource.success(daily.data));
                                } else {
                                    // Any other response goes through the error path below with a
                                    // fixed message.
                                    a(new Throwable("response is no success ！"));
                                }
                            }

                            @Override
                            public void a(Throwable error) {
                                super.a(error);
                                // Errors carry no data, only the throwable's message.
                                result.b(Resource.error(null, error.getMessage()));
                            }
                        });
                return result;
            }
        }.asLiveData();
    }

    /**
     * Same flow as the weekly call, but for the records of one day.
     */
    public static LiveData<Resource<List<CoinRecord>>> getDailyGifts(String day) {
        return new NetworkBoundResource<List<CoinRecord>, Object>() {
            @Override
            protected LiveData<Resource<List<CoinRecord>>> createCall() {
                s<Resource<List<CoinRecord>>> result = new s<>();
                ApiClient.create(BabyApi.class)
                        .getDailyGifts(day)
                        .b(b_2.a())
                        .a(a_2.a())
                        .a(new NoOpObserver<DataResponse<List<CoinRecord>>>() {
                            @Override
                            public void a(DataResponse<List<CoinRecord>> records) {
                                super.a(records);
                                if (records != null && records.isSuccess() && records.data != null) {
                                    result.b(Resource.success(records.data));
                                } else {
                                    a(new Throwable("response is no success ！"));
                                }
                            }

                            @Override
                            public void a(Throwable error) {
                                super.a(error);
                                result.b(Resource.error(null, error.getMessage()));
                            }
                        });
                return result;
            }
        }.asLiveData();
    }
}
