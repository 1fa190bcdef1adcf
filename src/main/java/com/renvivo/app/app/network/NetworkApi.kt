/*
 * Builds the HTTP stack on first use: reading apiService creates the Retrofit instance, which
 * first creates the OkHttp client, so each is built once and then shared by every request.
 */
package com.renvivo.app.app.network

import com.renvivo.app.app.network.interceptor.CommonInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** The one API client, built on first use against [ApiService.BASE_URL]. */
val apiService: ApiService by lazy { NetworkApi.retrofit.create(ApiService::class.java) }

object NetworkApi {
    /**
     * Requests pass through CommonInterceptor; connecting times out after 10 seconds and reading
     * after 20.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(CommonInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ApiService.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
