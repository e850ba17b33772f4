/*
 * Wraps one network call as a LiveData of Resource. The constructor puts LOADING in the holder.
 * asLiveData then runs the subclass's fetchFromNetwork, and the fetch later replaces LOADING with
 * SUCCESS or ERROR. fetch builds such a subclass from an API class and a request function and
 * returns the started holder.
 */
package com.dg.newmeet.network;

import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.utils.rx.ServiceFunction;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds one result that starts as LOADING with null data and later moves to SUCCESS or ERROR.
 */
public abstract class NetworkOnlyResource<ResultType, RequestType> {
    private MutableLiveData<Resource<ResultType>> result = new MutableLiveData<>();

    public NetworkOnlyResource() {
        // setValue here means the resource must be constructed on the main thread.
        result.setValue(Resource.loading(null));
    }

    /**
     * Starts the request immediately. The returned holder stays LOADING until a callback runs.
     */
    public static <T, ResultType> MutableLiveData<Resource<ResultType>> fetch(Class<T> apiClazz, ServiceFunction<T, ResultType> request) {
        return new NetworkOnlyResource<ResultType, Void>() {
            @Override
            protected void fetchFromNetwork(MutableLiveData<Resource<ResultType>> result) {
                // A new service is created from ApiClient on every fetch.
                T t = ApiClient.createService(apiClazz);
                // Work runs on the IO scheduler, and results are delivered on the main thread,
                // where the setValue calls in both callbacks must run.
                request.apply(t)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new NoOpObserver<DataResponse<ResultType>>() {
                            @Override
                            public void onNext(DataResponse<ResultType> model) {
                                // A null body, a non-success flag and null data all take the error
                                // path. Such responses arrive as ERROR with this message.
                                if (model == null || !model.isSuccess() || model.data == null) {
                                    // Reuses the onError below, so a bad response and a transport
                                    // failure end in the same ERROR shape.
                                    onError(new Throwable("response is no success ！"));
                                    return;
                                }
                                result.setValue(Resource.success(model.data));
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors never carry data.
                                result.setValue(Resource.error(null, e.getMessage()));
                            }
                        });
            }
        }.asLiveData();
    }

    /**
     * Each call starts another fetch into the same result.
     */
    public MutableLiveData<Resource<ResultType>> asLiveData() {
        // The LOADING value is already in place, so observers see LOADING before any callback
        // replaces it.
        fetchFromNetwork(result);
        return result;
    }

    protected abstract void fetchFromNetwork(MutableLiveData<Resource<ResultType>> result);
}
