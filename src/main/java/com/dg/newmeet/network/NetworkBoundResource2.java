package com.dg.newmeet.network;

import androidx.lifecycle.s;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.utils.rx.ServiceFunction;

import f.a.m.b.a_2;

/**
 * Holds one result that starts as LOADING with null data and later moves to SUCCESS or ERROR.
 */
public abstract class NetworkBoundResource2<ResultType, RequestType> {
    private s<Resource<ResultType>> result = new s<>();

    public NetworkBoundResource2() {
        result.b(Resource.loading(null));
    }

    /**
     * Starts the request immediately. The returned holder stays LOADING until a callback runs.
     */
    public static <T, ResultType> s<Resource<ResultType>> fetch(Class<T> apiClazz, ServiceFunction<T, ResultType> request) {
        return new NetworkBoundResource2<ResultType, Void>() {
            @Override
            protected void fetchFromNetwork(s<Resource<ResultType>> result) {
                T t = ApiClient.createService(apiClazz);
                request.apply(t)
                        .b(f.a.s.b_2.a())
                        .a(a_2.a())
                        .a(new NoOpObserver<DataResponse<ResultType>>() {
                            @Override
                            public void a(DataResponse<ResultType> model) {
                                // A null body, a non-success flag and null data all take the error
                                // path. Such responses arrive as ERROR with this message.
                                if (model == null || !model.isSuccess() || model.data == null) {
                                    a(new Throwable("response is no success ！"));
                                    return;
                                }
                                result.b(Resource.success(model.data));
                            }

                            @Override
                            public void a(Throwable e) {
                                // Errors never carry data.
                                result.b(Resource.error(null, e.getMessage()));
                            }
                        });
            }
        }.asLiveData();
    }

    /**
     * Each call starts another fetch into the same result.
     */
    public s<Resource<ResultType>> asLiveData() {
        fetchFromNetwork(result);
        return result;
    }

    protected abstract void fetchFromNetwork(s<Resource<ResultType>> result);
}
