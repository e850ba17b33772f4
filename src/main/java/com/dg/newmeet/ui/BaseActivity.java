/*
 * Base activity that makes the status bar transparent, with content drawn beneath it, each time a
 * subclass is created. It also offers static helpers that other screens share: one toggles the
 * light-status-bar flag, and one enqueues a Retrofit call and unpacks its DataResponse wrapper
 * into a ResponseCallback. In enqueueRequest, a transport failure, a non-success HTTP status, an
 * empty body and an error payload all end in onFailure. Only a successful payload reaches
 * onSuccess, with its data. The toast helpers show short toasts from a string or a string
 * resource.
 */
package com.dg.newmeet.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.ServerException;
import com.dg.newmeet.network.response.DataResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class BaseActivity extends AppCompatActivity {

    /**
     * On API 21 and up, this clears the translucent flag, lays the window out behind the status
     * bar, and turns on system bar background drawing, which setStatusBarColor needs to take
     * effect. Below API 21 the window is left unchanged. setSystemUiVisibility replaces every
     * earlier visibility flag, so flags set before this call are lost.
     */
    public static void setTransparentStatusBar(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Static so that code outside an activity can use it. The callback may be null, in which case
     * the outcome is dropped. enqueue is asynchronous, so the callback runs after this method has
     * returned.
     */
    public static <T> void enqueueRequest(Call<DataResponse<T>> call, ResponseCallback<T> callback) {
        call.enqueue(new Callback<DataResponse<T>>() {
            @Override
            public void onFailure(Call<DataResponse<T>> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onResponse(Call<DataResponse<T>> call, Response<DataResponse<T>> response) {
                // Checked before response.isSuccessful(), so with no callback nothing is inspected.
                if (callback == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    callback.onFailure(new IOException("response is not successful"));
                    return;
                }
                // A 2xx response can still have no body. That case is reported below as an
                // IOException instead of passing null to onSuccess.
                DataResponse<T> rsp = response.body();
                if (rsp != null) {
                    if (rsp.isSuccess()) {
                        callback.onSuccess(rsp.data);
                    } else {
                        // The HTTP exchange succeeded but the payload reports an error, so its
                        // code and message reach the caller inside a ServerException.
                        callback.onFailure(new ServerException(rsp.getErrorCode(), rsp.getErrorMessage()));
                    }
                } else {
                    callback.onFailure(new IOException("response body is null"));
                }
            }
        });

    }

    /**
     * dark = true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks for dark status bar icons, and
     * false clears it. Only that bit changes. For example, the flags left by
     * setTransparentStatusBar are 0x100 | 0x400 = 0x500, and dark = true gives 0x500 | 0x2000 =
     * 0x2500. Returns false below API 23, where the flag does not exist, or when there is no decor
     * view.
     */
    public static boolean setLightStatusBar(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decor = activity.getWindow().getDecorView();
            if (null == decor)
                return false;
            int oldSysUi = decor.getSystemUiVisibility();
            int newSysUi;
            if (dark) {
                newSysUi = oldSysUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                newSysUi = oldSysUi & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            // Skips the write when the bit already has the wanted value.
            if (decor.getSystemUiVisibility() != newSysUi) {
                decor.setSystemUiVisibility(newSysUi);
            }
            return true;
        }
        return false;
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void showToastRes(int resID) {
        showToast(getString(resID));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before any subclass calls setContentView, so every
        // subclass gets the transparent status bar without extra code.
        setTransparentStatusBar(getWindow());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
