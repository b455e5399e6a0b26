package com.elravik.customer.webservices

import android.os.Handler
import android.os.Looper
import com.elravik.utilities.constants.ACCESS_TOKEN
import com.elravik.utilities.constants.SERVER_URL
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit client for "$SERVER_URL/". The token header is read on every request, so a new sign-in
 * needs no rebuild; recreate() rebuilds anyway. A changed SERVER_URL also rebuilds it.
 */
object RestClient {

    private var serverUrl = SERVER_URL
    private var apiService: ApiService = build()

    fun get(): ApiService {
        if (serverUrl != SERVER_URL) recreate()
        return apiService
    }

    fun recreate(): RestClient {
        serverUrl = SERVER_URL
        apiService = build()
        return this
    }

    private fun build(): ApiService {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("access_token", ACCESS_TOKEN).build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl("$serverUrl/")
            .client(client)
            // Callbacks touch views: deliver them on the main thread, as Retrofit does on a device
            .callbackExecutor(Handler(Looper.getMainLooper())::post)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
