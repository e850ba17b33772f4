/*
 * Builds one Retrofit instance over an OkHttp client and hands out cached API interface
 * implementations through createService. Each request first gets device, app and locale query
 * parameters and an authKey header from HeaderInterceptor, and then any non-success status is
 * turned into an IOException. Bodies go through this package's GsonConverterFactory, return types
 * become RxJava2 Observables or Calls, and callbacks are posted through MainThreadExecutor.
 * Timeouts and the base URL are fixed when the first service is created.
 */
package com.dg.newmeet.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.AppUtils;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.dg.newmeet.utils.thread.MainThreadExecutor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ApiClient {
    /**
     * Created on the first createService call, and its timeout then holds for the whole process.
     */
    private static ApiClient instance;

    /**
     * Screen values and the Android ID are read once at construction, while locale, token,
     * operator, network type and auth key are read again on every request.
     */
    private static class HeaderInterceptor implements Interceptor {

        public static String DEVICE_ID_PARAM = "DEVICE_ID";
        public static String AUTH_KEY_HEADER = "authKey";
        private String height; // screenHeight
        private String width; // screenWidth
        private String dpi; // screenDpi
        private String deviceId;
        private String androidId ;

        /**
         * Needs MeetApp.getAppContext() to return a context. The pixel sizes follow the display
         * orientation at that moment and are never refreshed.
         */
        public HeaderInterceptor() {
            Context context = MeetApp.getAppContext();
            Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(displayMetrics);
            height = String.valueOf(displayMetrics.heightPixels);
            width = String.valueOf(displayMetrics.widthPixels);
            dpi = Integer.toString(displayMetrics.densityDpi);
            androidId = getAndroidId(context);
            // deviceId equals androidId, so the aid and DEVICE_ID parameters carry the same
            // string.
            deviceId = androidId;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Context context = MeetApp.getAppContext();
            Request request = chain.request();
            HttpUrl.Builder builder = request.url().newBuilder();
            builder.scheme(request.url().scheme());
            builder.host(request.url().host());
            builder.addQueryParameter("h", height);
            builder.addQueryParameter("w", width);
            builder.addQueryParameter("model", Build.MODEL);
            builder.addQueryParameter("vendor", Build.MANUFACTURER);
            builder.addQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT));
            builder.addQueryParameter("dpi", dpi);
            builder.addQueryParameter("sv", "1.1.4");
            builder.addQueryParameter("svn", "V1.1.4");
            builder.addQueryParameter("pkg", "com.videochat.livechat.wemeet");
            builder.addQueryParameter("v", String.valueOf(467));
            builder.addQueryParameter("vn", "1.1.4");
            builder.addQueryParameter("lc", AppUtils.getLocaleCountry(context));
            builder.addQueryParameter("tk", AppUtils.getToken(context));
            builder.addQueryParameter("lang", Locale.getDefault().getLanguage());
            builder.addQueryParameter("os", "android");
            String operator = AppUtils.getOperator(context);
            // op is left out when the operator is null or empty.
            if (!TextUtils.isEmpty(operator)){
                builder.addQueryParameter("op", operator);
            }
            builder.addQueryParameter("locale", AppUtils.getLocale(context));
            builder.addQueryParameter("ntt", AppUtils.getNetworkType(context));
            builder.addQueryParameter("aid", androidId);
            builder.addQueryParameter(DEVICE_ID_PARAM, deviceId);

            Request.Builder newBuilder = request.newBuilder();
            newBuilder.method(request.method(), request.body());
            newBuilder.url(builder.build());
            // header() replaces any authKey set by the service method itself.
            newBuilder.header(AUTH_KEY_HEADER, UserSessionManager.getAuthKey());
            return chain.proceed(newBuilder.build());
        }
    }

    private static final HashMap<Class, Object> services = new HashMap<>();

    /**
     * Used only when the meet.api.url property is unset, and read once when the single ApiClient
     * is built.
     */
    public static String BASE_URL = "https://api.chatservice.example/";

    private Retrofit retrofit;

    private ApiClient(long connectTimeout) {
        MeetApp.getAppContext();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(new ApiClient.HeaderInterceptor());
        // One value in seconds serves connect, read and write. HeaderInterceptor was added first,
        // so the status check sees the rewritten request.
        clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(connectTimeout, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                     Request request = chain.request();
                    Response response = chain.proceed(request);
                    // Any response for which isSuccessful() is false becomes an IOException with message() in its
                    // message. Callers see a failure, not a response.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected response: " + response.message());
                    }
                    return response;
                });

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(clientBuilder.build());
        // This package's GsonConverterFactory is the only converter registered, so it handles
        // every body.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        // Callbacks on the main thread, as Retrofit delivers them on Android (on a plain JVM it
        // would use OkHttp's threads).
        retrofitBuilder.callbackExecutor(MainThreadExecutor::post);
        // The setting meet.api.url points the app at another server (tests and the start use it).
        retrofitBuilder.baseUrl(System.getProperty("meet.api.url", BASE_URL));
        retrofit = retrofitBuilder.build();
    }

    /**
     * Relies on being called only from the synchronized createService.
     */
    private static ApiClient getInstance(long connectTimeout) {
        if (instance == null) instance = new ApiClient(connectTimeout);
        return instance;
    }

    /**
     * The first call per interface builds its proxy over a 15-second client and caches it, so a
     * second createService(ChatApi.class) returns the same object. The cast holds because each
     * entry is stored under its own class.
     */
    public synchronized static <T> T createService(Class<T> clz) {
        Object o = services.get(clz);
        if (o == null) {
            o = getInstance(15).retrofit.create(clz);
            services.put(clz, o);
        }
        return (T) o;
    }


    /**
     * android Id
     **/
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
