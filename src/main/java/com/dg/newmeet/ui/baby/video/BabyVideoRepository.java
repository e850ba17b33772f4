/*
 * Fetches the week's per-day durations, or one day's call records, from the BabyApi service and
 * wraps each result in a Resource LiveData. Each method builds a NetworkBoundResource whose
 * loadFromDb override makes the network call rather than reading a database. The call runs on the
 * io scheduler and delivers on the main thread, which is why setValue can be used. The LiveData
 * returned from loadFromDb holds no value until the response or the error arrives.
 */
package com.dg.newmeet.ui.baby.video;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NetworkBoundResource;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.CallRecord;
import com.dg.newmeet.network.response.DailyDuration;
import com.dg.newmeet.network.response.DataResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class BabyVideoRepository {
    public static LiveData<Resource<List<DailyDuration>>> getWeeklyVideos(){
        return new NetworkBoundResource<List<DailyDuration>,Object>(){
            @Override
            protected LiveData<Resource<List<DailyDuration>>> loadFromDb() {
                MutableLiveData<Resource<List<DailyDuration>>> result = new MutableLiveData<>();
                BabyApi api = ApiClient.createService(BabyApi.class);
                // Only a non-null, successful response with non-null data counts as success.
                // Anything else goes through this observer's own onError, so both failure paths
                // end in the same Resource.error.
                api.getWeekDurationList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NoOpObserver<DataResponse<List<DailyDuration>>>(){
                    @Override
                    public void onNext(DataResponse<List<DailyDuration>> response) {
                        super.onNext(response);
                        if (response != null && response.isSuccess() && response.data != null){
                            result.setValue(Resource.success(response.data));
                        }else {
                            onError(new Throwable("response is no success ！"));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // The error Resource carries no data, only the throwable's message, which
                        // can be null for exceptions created without one.
                        result.setValue(Resource.error(null,t.getMessage()));
                    }
                });
                return result;
            }
        }.asLiveData();
    }

    public static LiveData<Resource<List<CallRecord>>> getDailyVideos(String day){
        return new NetworkBoundResource<List<CallRecord>,Object>(){
            @Override
            protected LiveData<Resource<List<CallRecord>>> loadFromDb() {
                MutableLiveData<Resource<List<CallRecord>>> result = new MutableLiveData<>();
                BabyApi api = ApiClient.createService(BabyApi.class);
                // Same flow as getWeeklyVideos, but for a single day's call records; day is passed
                // unchanged to getWeekDurationDetail.
                api.getWeekDurationDetail(day).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NoOpObserver<DataResponse<List<CallRecord>>>(){
                    @Override
                    public void onNext(DataResponse<List<CallRecord>> response) {
                        super.onNext(response);
                        if (response != null && response.isSuccess() && response.data != null){
                            result.setValue(Resource.success(response.data));
                        }else {
                            onError(new Throwable("response is no success ！"));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        result.setValue(Resource.error(null,t.getMessage()));
                    }
                });
                return result;
            }
        }.asLiveData();
    }
}
