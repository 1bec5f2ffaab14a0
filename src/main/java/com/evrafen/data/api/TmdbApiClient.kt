package com.evrafen.data.api

import android.content.Context
import com.evrafen.AppSettings
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Hands out the TMDB service. Base URL and API key are read from AppSettings: the key on every
 * request, and the cached service is rebuilt once either setting changes.
 */
object TmdbApiClient {
    // Named by host name; the bootstrap client resolves it with the system resolver.
    private const val DOH_URL = "https://cloudflare-dns.com/dns-query"

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private val dohClient: OkHttpClient by lazy {
        val bootstrapClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // Private names (localhost, LAN hosts) go to the system resolver; OkHttp never asks the
        // resolver for an IP literal.
        val dns = DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url(DOH_URL.toHttpUrl())
            .resolvePrivateAddresses(false)
            .build()
        bootstrapClient.newBuilder().dns(dns).build()
    }

    @Volatile
    private var service: TmdbApiService? = null
    private var serviceSettings: Pair<String, String>? = null

    /**
     * An OkHttpClient resolving host names over DNS-over-HTTPS. One client is shared, so its
     * connection pool is reused; callers may derive their own with newBuilder().
     */
    fun createDohOkHttpClient(): OkHttpClient = dohClient

    @Synchronized
    fun getService(context: Context): TmdbApiService {
        val settings = AppSettings.tmdbBaseUrl to AppSettings.tmdbApiKey
        service?.let { if (serviceSettings == settings) return it }
        val client = dohClient.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                val url = request.url.newBuilder()
                    .setQueryParameter("api_key", AppSettings.tmdbApiKey)
                    .build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
        val baseUrl = settings.first.let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(TmdbApiService::class.java)
            .also {
                service = it
                serviceSettings = settings
            }
    }
}
