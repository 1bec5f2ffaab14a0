package com.evrafen.data.subscription

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries unsuccessful requests, making up to 3 attempts with an increasing delay (800 ms, 1600 ms gaps).
 */
internal class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var lastException: Exception? = null
        var response: Response? = null
        for (attempt in 0..2) { // max 3 attempts total
            try {
                if (attempt > 0) {
                    // Wait before retry: 800 ms, 1600 ms
                    Thread.sleep(attempt * 800L)
                }
                response?.close() // close previous response if retry
                response = null
                response = chain.proceed(request)
                if (response.isSuccessful || attempt == 2) {
                    return response
                }
            } catch (e: Exception) {
                lastException = e
            }
        }
        return response ?: throw (lastException
            ?: IOException("Supabase connection failed after 3 retries"))
    }
}
