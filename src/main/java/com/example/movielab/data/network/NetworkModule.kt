/*
 * Builds the app's shared HTTP stack lazily: a lenient Gson, a base OkHttp client that sets a
 * fixed User-Agent on every request, a shorter-timeout client derived from it for search, and a
 * Retrofit instance that turns MacCmsApi into a working implementation. Each value is created on
 * first access and reused afterwards. Touching macCmsApi first pulls in retrofit, which in turn
 * builds okHttpClient and gson.
 */
package com.example.movielab.data.network

import com.example.movielab.data.source.maccms.MacCmsApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络模块
 * OkHttp 客户端、Retrofit 工厂、API 客户端。
 *
 * - Gson、OkHttpClient、Retrofit 均为懒加载
 * - searchOkHttpClient 派生自基础客户端，仅覆写搜索所需的短超时
 * - 日志拦截器默认关闭
 */
object NetworkModule {

    /**
     * Lenient mode lets the converter read responses that are not strictly valid JSON instead of
     * throwing.
     */
    val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .create()
    }

    /** 通用 OkHttp 客户端 */
    val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor()
        // At Level.NONE the interceptor writes nothing. Raising the level here also affects
        // searchOkHttpClient, because it copies this client's interceptors.
        logging.level = HttpLoggingInterceptor.Level.NONE
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; MovieLab/0.1.3) AppleWebKit/537.36")
                    .build()
                chain.proceed(request)
            }
            .addInterceptor(logging)
            .build()
    }

    /**
     * 搜索专用 OkHttpClient — 派生自基础客户端，共享拦截器，使用更短的超时（调用/读/写 5s，连接 4s）。
     */
    val searchOkHttpClient: OkHttpClient by lazy {
        // newBuilder copies the User-Agent and logging interceptors and overrides only the
        // timeouts. callTimeout caps the whole call at 5s, including connecting and reading the
        // body.
        okHttpClient.newBuilder()
            .callTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://localhost/") // 占位基础 URL
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    val macCmsApi: MacCmsApi by lazy {
        retrofit.create(MacCmsApi::class.java)
    }
}
