package com.evmerix.android.api;

import android.os.Handler;
import android.os.Looper;

import com.evmerix.android.common.App;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes the Retrofit clients. Every request of the app goes through one OkHttpClient; when the
 * system property "evmerix.api" names a server (e.g. http://127.0.0.1:8000), each request is sent
 * to that server instead, with its path and query kept.
 */
public class ServiceGenerator {

    /**
     * One client is shared by every service, so they all share the same redirect rule and
     * connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // Read on every request, so the setting can change while the app runs.
                    String api = System.getProperty("evmerix.api");
                    if (api != null) {
                        // HttpUrl.get throws IllegalArgumentException when the property is not an
                        // http or https URL, so a bad value fails every request.
                        HttpUrl server = HttpUrl.get(api);
                        HttpUrl url = request.url().newBuilder()
                                .scheme(server.scheme())
                                .host(server.host())
                                .port(server.port())
                                .build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    /**
     * Calls made directly on this client get the same redirect.
     */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Callbacks run on the main looper, as Retrofit does on a device.
     */
    public static <S> S createService(Class<S> serviceClass) {
        // A new Retrofit is built per call, but all of them use the shared client.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.SITE_BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
