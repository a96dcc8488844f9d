/*
 * Builds one Retrofit ApiService for the whole process on first use and returns that same instance
 * afterwards. Static fields hold the service and its OkHttp client. addHeader writes into the
 * HEADERS map kept by HeaderOkHttpClient.
 */
package com.zalvorio.carposmobile.net;

import android.content.Context;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestfulAdapter {
    public static ApiService apiService;
    public static OkHttpClient okHttpClient;

    public static void addHeader(String key,String value){
        HeaderOkHttpClient.HEADERS.put(key,value);
    }

    /**
     * The method is synchronized so that two threads calling it together cannot both build a
     * service. The domain is used only on the first call; later calls return the cached service
     * whatever domain they pass.
     */
    public synchronized static ApiService getInstance(Context context, String domain) {
        if (apiService == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);


            okHttpClient = HeaderOkHttpClient.getOkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(domain)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }
}
