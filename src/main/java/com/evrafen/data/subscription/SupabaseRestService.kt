/*
 * Declares the Retrofit calls the subscription code makes against a Supabase project: PostgREST
 * reads and inserts on the payment, subscription, profile and streaming-server tables, plus one
 * storage upload. Every call takes its apikey and Authorization headers from the caller. Each
 * returns the raw Retrofit Response, so callers must check the HTTP status before reading the
 * body.
 */
package com.evrafen.data.subscription

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Supabase PostgREST and storage calls of the subscription data. Filters take PostgREST's
 * operator form, e.g. "eq.<user id>"; lists come newest first.
 */
interface SupabaseRestService {

    /**
     * limit=1 caps the list at one row, and an empty list means no settings row could be read.
     */
    @GET("rest/v1/payment_settings?select=*&limit=1")
    suspend fun getPaymentSettings(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String
    ): Response<List<PaymentSettingsDto>>

    /**
     * userId goes into the user_id query as it stands, so it must already carry the operator, e.g.
     * "eq.<id>". Because of order=created_at.desc, the newest subscription comes first.
     */
    @GET("rest/v1/subscriptions?select=*&order=created_at.desc")
    suspend fun getSubscription(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String
    ): Response<List<SubscriptionDto>>

    @GET("rest/v1/payment_submissions?select=*&order=submitted_at.desc")
    suspend fun getPaymentSubmissions(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: String
    ): Response<List<PaymentSubmissionDto>>

    @GET("rest/v1/payment_submissions?select=*&order=submitted_at.desc")
    suspend fun getPaymentSubmissionsByEmail(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Query("email") email: String
    ): Response<List<PaymentSubmissionDto>>

    /**
     * merge-duplicates turns this POST into an upsert on the row's key. return=representation
     * makes the response body the stored row, wrapped in a list.
     */
    @Headers("Prefer: resolution=merge-duplicates,return=representation")
    @POST("rest/v1/profiles")
    suspend fun upsertProfile(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Body profile: ProfileDto
    ): Response<List<ProfileDto>>

    @Headers("Prefer: return=representation")
    @POST("rest/v1/payment_submissions")
    suspend fun submitPayment(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Body payment: PaymentSubmissionDto
    ): Response<List<PaymentSubmissionDto>>

    /**
     * Puts the raw body into the payment-screenshots bucket under fileName. The RequestBody's
     * media type becomes the Content-Type.
     */
    @POST("storage/v1/object/payment-screenshots/{fileName}")
    suspend fun uploadScreenshot(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String,
        @Path("fileName") fileName: String,
        @Body body: RequestBody
    ): Response<ResponseBody>

    /**
     * No is_active filter is applied here, so inactive rows come back too, ordered by ascending
     * priority.
     */
    @GET("rest/v1/streaming_servers?select=*&order=priority.asc")
    suspend fun getStreamingServers(
        @Header("apikey") apiKey: String,
        @Header("Authorization") authorization: String
    ): Response<List<StreamingServerDto>>
}
