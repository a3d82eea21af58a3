package com.renbevo.innerbalance.webapi;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit services for the cloud calls.
 */
public class ServiceGenerator {

    /**
     * The cloud's base URL, ending in "/". IBApplication sets it on start from the "api_base_url"
     * setting (res/values/settings.xml), before any screen asks for a service.
     */
    public static String baseUrl;

    public static <S> S createService(Class<S> serviceClass) {
        // The cloud answers reads with 302 and puts the payload in that answer's body, so the
        // client must hand the 302 to the caller instead of following it.
        OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false)
                .build();
        // The callbacks update views and show dialogs, so they run on the main thread. Retrofit
        // does that by itself only on a Dalvik/ART VM; naming it here keeps it so on any host.
        Handler mainThread = new Handler(Looper.getMainLooper());
        // No converter: every call sends a RequestBody and returns the raw ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainThread::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
