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

import h.a0;
import h.d0;
import h.g0;
import h.i0;
import h.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import l.x.a.h_2;

/**
 * Builds one shared client and caches one service object per interface. All access goes through
 * createService.
 */
public class ApiClient {
    private static ApiClient instance;

    /**
     * Adds the same device and app fields to every outgoing request, plus the current auth key.
     */
    private static class HeaderInterceptor implements a0 {

        public static String DEVICE_ID_HEADER = "DEVICE_ID";
        public static String AUTH_KEY_HEADER = "authKey";
        private String height; // screenHeight
        private String width; // screenWidth
        private String dpi; // screenDpi
        private String deviceId;
        private String androidId ;

        /**
         * Screen size and density are read once here. Later rotation or display changes are not
         * reflected in h, w or dpi for the life of this instance.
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
        }

        @Override
        public i0 a(a0.a_2 chain) throws IOException {
            Context context = MeetApp.getAppContext();
            g0 request = chain.s();
            z.a_2 builder = request.g().i();
            builder.d(request.g().n());
            builder.b(request.g().g());
            builder.b("h", height);
            builder.b("w", width);
            builder.b("model", Build.MODEL);
            builder.b("vendor", Build.MANUFACTURER);
            builder.b("sdk", String.valueOf(Build.VERSION.SDK_INT));
            builder.b("dpi", dpi);
            builder.b("sv", "1.1.4");
            builder.b("svn", "V1.1.4");
            builder.b("pkg", "com.videochat.livechat.wemeet");
            builder.b("v", String.valueOf(467));
            builder.b("vn", "1.1.4");
            builder.b("lc", AppUtils.getLocaleCountry(context));
            builder.b("tk", AppUtils.getToken(context));
            builder.b("lang", Locale.getDefault().getLanguage());
            builder.b("os", "android");
            String operator = AppUtils.getOperator(context);
            // Unlike the other fields, op is left out entirely when the operator is empty or null.
            if (!TextUtils.isEmpty(operator)){
                builder.b("op", operator);
            }
            builder.b("locale", AppUtils.getLocale(context));
            builder.b("ntt", AppUtils.getNetworkType(context));
            builder.b("aid", androidId);
            builder.b(DEVICE_ID_HEADER, deviceId);

            g0.a_2 newBuilder = request.f();
            newBuilder.a(request.e(), request.a());
            newBuilder.a(builder.a());
            // The auth key is read on every request, so a login or logout takes effect without
            // rebuilding the client.
            newBuilder.b(AUTH_KEY_HEADER, UserSessionManager.getAuthKey());
            return chain.a(newBuilder.a());
        }
    }

    private static final HashMap<Class, Object> services = new HashMap<>();

    public static String BASE_URL = "https://api.chatservice.example/";

    private l.s retrofit;

    private ApiClient(long connectTimeout) {
        MeetApp.getAppContext();
        d0.b_2 b_2 = new d0.b_2();
        b_2.a(new ApiClient.HeaderInterceptor());
        // The same value, in seconds, is used for all three timeouts. createService passes 15.
        b_2.c(connectTimeout, TimeUnit.SECONDS)
                .a(connectTimeout, TimeUnit.SECONDS)
                .b(connectTimeout, TimeUnit.SECONDS)
                .a(chain -> {
                     g0 request = chain.s();
                    i0 response = chain.a(request);
                    // Any response for which w() is false becomes an IOException with t() in its
                    // message. Callers see a failure, not a response.
                    if (!response.w()) {
                        throw new IOException("Unexpected response: " + response.t());
                    }
                    return response;
                });

        l.s.b_2 b_22 = new l.s.b_2();
        b_22.a(b_2.a());
        b_22.a(GsonConverterFactory.create());
        b_22.a(h_2.a());
        b_22.a(BASE_URL);
        retrofit = b_22.a();
    }

    /**
     * Not synchronized itself; it relies on its only caller, createService, holding the class
     * lock. The timeout only matters on the first call.
     */
    private static ApiClient getInstance(long connectTimeout) {
        if (instance == null) instance = new ApiClient(connectTimeout);
        return instance;
    }

    public synchronized static <T> T createService(Class<T> clz) {
        // One service object per interface class, created on first request and reused afterwards.
        Object o = services.get(clz);
        if (o == null) {
            o = getInstance(15).retrofit.a(clz);
            services.put(clz, o);
        }
        return (T) o;
    }


    /**
     * android Id
     **/
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

}
