/*
 * Compresses the bitmap to JPEG in memory, builds a random key under the prefix, and posts a
 * multipart request. The key goes in a text part and also serves as the file part's name. The
 * result goes to the callback, which may be left unset, in which case outcomes are dropped.
 */
package com.dg.newmeet.network.s3;

import android.graphics.Bitmap;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.ui.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Uploads a bitmap as JPEG to the app's file store, under keyPrefix plus a random name. The
 * server answers with the public URL of the stored file.
 */
public class BitmapToS3Uploader {

    public interface UploadCallback {
        void onFailure();

        void onSuccess(String url, String key);
    }

    /**
     * A multipart upload with a text part named "key" and a file part; the response data is the
     * stored file's URL.
     */
    interface UploadApi {
        @Multipart
        @POST("api/upload/image")
        Call<DataResponse<String>> upload(@Part("key") RequestBody key, @Part MultipartBody.Part file);
    }

    private final Bitmap bitmap;
    private final String keyPrefix;
    private UploadCallback callback;

    public BitmapToS3Uploader(Bitmap bitmap, String keyPrefix) {
        this.bitmap = bitmap;
        this.keyPrefix = keyPrefix;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // A null bitmap fails at once, on the caller's thread, and sends no request.
        if (bitmap == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the whole JPEG at quality 90 into memory before upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // For example, the prefix "avatar/" gives "avatar/" followed by a random UUID and ".jpg".
        // A new key is made on every start.
        String key = keyPrefix + UUID.randomUUID() + ".jpg";
        RequestBody image = RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray());
        // The same key is sent as the text part and as the file part's name.
        BaseActivity.enqueueRequest(ApiClient.createService(UploadApi.class).upload(
                RequestBody.create(MediaType.parse("text/plain"), key),
                MultipartBody.Part.createFormData("file", key, image)), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String url) {
                if (callback != null) {
                    // Passes the server's URL along with the key built above, so the caller can
                    // keep both.
                    callback.onSuccess(url, key);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
