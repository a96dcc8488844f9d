/*
 * Builds OkHttp clients that copy every entry of the shared HEADERS map onto each request just
 * before it is sent. The interceptor reads the map at send time, so headers put or removed later
 * also reach requests made through clients built earlier.
 */
package com.zalvorio.carposmobile.net;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttpClient that sends HEADERS on every request. Server certificates and host names are
 * checked as the platform checks them.
 */
public class HeaderOkHttpClient {
    /**
     * A concurrent map, because OkHttp's request threads iterate it while other threads may write
     * it.
     */
    public static final Map<String, String> HEADERS = new ConcurrentHashMap<>();

    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        for (Map.Entry<String, String> header : HEADERS.entrySet()) {
                            // header() replaces any value of the same name already on the request
                            // instead of adding a second one.
                            builder.header(header.getKey(), header.getValue());
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .build();
    }
}
