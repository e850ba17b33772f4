/*
 * Exposes a local resource as LiveData. It starts as loading with no data, and each asLiveData
 * call attaches the source from loadFromDb and forwards only its first value.
 */
package com.dg.newmeet.network;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * @param <ResultType>  本地资源的类型
 */
public abstract class NetworkBoundResource<ResultType, RequestType> {
    //用于观察最终结果的数据源
    private MediatorLiveData<Resource<ResultType>> resultLiveData = new MediatorLiveData<>();

    public NetworkBoundResource() {
        resultLiveData.setValue(Resource.loading(null));
    }

    private void fetchData() {
        LiveData<Resource<ResultType>> localSource = loadFromDb();

        //添加本地数据源直接到resultLiveData中（该对象是用来最终被观察的）
        resultLiveData.addSource(localSource, newData -> {
            //移除本地数据源
            resultLiveData.removeSource(localSource);
            // The source has already been removed at this point, so later database changes do not
            // reach resultLiveData.
            resultLiveData.setValue(newData);
        });
    }

    /**
     * 返回一个LiveData对象，它表示存储在数据库中的资源。
     */
    protected abstract LiveData<Resource<ResultType>> loadFromDb();





    /**
     * 返回一个可以被观察的LiveData对象，它表示存储资源。
     */
    public MutableLiveData<Resource<ResultType>> asLiveData() {
        // Each call adds a fresh source, so a second call loads again into the same result.
        fetchData();
        return resultLiveData;
    }
}
