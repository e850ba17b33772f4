/*
 * Base fragment offering the same Retrofit-to-ResponseCallback unpacking as the activity helper,
 * plus a check on whether the fragment can still reach its host. Responses are delivered without
 * looking at fragment state, so a callback that touches views can call isActivityGone first.
 */
package com.dg.newmeet.ui;

import androidx.fragment.app.Fragment;

import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.ServerException;
import com.dg.newmeet.network.response.DataResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class BaseFragment extends Fragment {

    /**
     * An instance method with the same outcome mapping as the activity version. A transport
     * failure passes its Throwable straight through, and a non-success status or a null body
     * becomes an IOException. An error payload becomes a ServerException, and only a success
     * payload reaches onSuccess with its data.
     */
    public <T> void enqueueRequest(Call<DataResponse<T>> call, ResponseCallback<T> callback) {
        call.enqueue(new Callback<DataResponse<T>>() {
            @Override
            public void onFailure(Call<DataResponse<T>> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onResponse(Call<DataResponse<T>> call, Response<DataResponse<T>> response) {
                if (callback == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    callback.onFailure(new IOException("response is not successful"));
                    return;
                }
                DataResponse<T> rsp = response.body();
                if (rsp != null) {
                    if (rsp.isSuccess()) {
                        callback.onSuccess(rsp.data);
                    } else {
                        callback.onFailure(new ServerException(rsp.getErrorCode(), rsp.getErrorMessage()));
                    }
                } else {
                    callback.onFailure(new IOException("response body is null"));
                }
            }
        });
    }

    /**
     * @return true when the host activity is missing or finishing, or this fragment is not added or is being removed.
     */
    public boolean isActivityGone() {
        // Short-circuit evaluation means isFinishing() is reached only after getActivity() has
        // been found non-null.
        return getActivity() == null
                || getActivity().isFinishing()
                || !isAdded()
                || isRemoving();
    }
}
