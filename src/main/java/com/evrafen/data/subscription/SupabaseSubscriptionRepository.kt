/*
 * Mirrors the signed-in user's subscription state from a Supabase REST backend into StateFlows and
 * SharedPreferences, as one instance per process. On creation it restores the last saved settings,
 * subscription, submission and status, then starts a loop that calls refreshAllData every ten
 * seconds with the current auth user. REST calls go through a Retrofit service that is rebuilt
 * only when the base URL changes. Each call is sent first with the user's token and, on a 401 or
 * 403, once more with the anon key as bearer. computeLiveUserStatus reduces the subscription and
 * the latest submission to one status and writes all state back to preferences.
 */
package com.evrafen.data.subscription

import android.content.Context
import android.net.Uri
import android.util.Log
import com.evrafen.data.auth.AuthState
import com.evrafen.data.auth.SupabaseAuthRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context.
 */
class SupabaseSubscriptionRepository private constructor(private val context: Context) {

    /**
     * Supplies the base URL, anon key, session token and current user read by every request built
     * here.
     */
    internal val authRepo = SupabaseAuthRepository.getInstance(context)
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Reactive StateFlows
    private val _paymentSettings = MutableStateFlow(PaymentSettingsDto())
    /**
     * Starts as a default PaymentSettingsDto and is never null; it is replaced only by a parsed
     * cache entry or a non-empty server response.
     */
    val paymentSettings = _paymentSettings.asStateFlow()

    private val _latestSubscription = MutableStateFlow<SubscriptionDto?>(null)
    /**
     * Null means no subscription is known; refreshAllData sets it to null on a sign-out, an empty
     * result or an error status, but leaves it unchanged when the request throws.
     */
    val latestSubscription = _latestSubscription.asStateFlow()

    internal val _latestSubmission = MutableStateFlow<PaymentSubmissionDto?>(null)
    /**
     * The mutable flow is internal, so code elsewhere in the module can write the submission that
     * computeLiveUserStatus later reads.
     */
    val latestSubmission = _latestSubmission.asStateFlow()

    internal val _userStatus = MutableStateFlow(UserSubscriptionStatus.NONE)
    /**
     * Starts as NONE. In this class it is written by cache restore, by computeLiveUserStatus and
     * by the signed-out branch of refreshAllData.
     */
    val userStatus = _userStatus.asStateFlow()

    internal val _isLoading = MutableStateFlow(false)
    /**
     * True only while refreshAllData runs; its finally block resets it, including on the early
     * signed-out return.
     */
    val isLoading = _isLoading.asStateFlow()

    // Cached retrofit client to avoid re-building
    private var cachedService: SupabaseRestService? = null
    /**
     * Paired with cachedService: getService reuses the service only while this matches the current
     * base URL.
     */
    private var cachedBaseUrl: String? = null

    /**
     * Cache restore runs synchronously in the constructor, so the flows hold the saved values
     * before the first network result arrives.
     */
    init {
        // Restore cached state before the first network sync
        restoreFromLocalCache()

        // Start background 10-second global heartbeat sync
        CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                try {
                    // The user is read again on every tick, so a sign-in or sign-out is picked up
                    // within about ten seconds. A null user passes a null id, which clears the
                    // subscription state.
                    val currentUser = authRepo.currentUser.value
                    refreshAllData(currentUser?.id, currentUser?.email)
                } catch (e: Exception) {
                    // The exception is caught inside the loop, so one failed tick does not end it;
                    // the delay still runs and the next tick retries.
                    Log.w(TAG, "Background heartbeat sync warning: ${e.message}")
                }
                delay(10000L) // 10 seconds
            }
        }
    }

    /**
     * Each key is restored only when present and not blank, otherwise the flow keeps its default.
     * All keys share one outer try, so a parse failure on an earlier key skips the later keys and
     * the status recomputation. A successful restore ends by recomputing the status from the
     * restored subscription and submission, which may overwrite the saved status.
     */
    private fun restoreFromLocalCache() {
        try {
            // Restore payment settings
            val cachedSettingsJson = prefs.getString(KEY_SETTINGS_JSON, null)
            if (!cachedSettingsJson.isNullOrBlank()) {
                val adapter = moshi.adapter(PaymentSettingsDto::class.java)
                adapter.fromJson(cachedSettingsJson)?.let {
                    _paymentSettings.value = it
                }
            }

            // Restore subscription
            val cachedSubJson = prefs.getString(KEY_SUB_JSON, null)
            if (!cachedSubJson.isNullOrBlank()) {
                val adapter = moshi.adapter(SubscriptionDto::class.java)
                adapter.fromJson(cachedSubJson)?.let {
                    _latestSubscription.value = it
                }
            }

            // Restore latest payment submission
            val cachedSubmittalJson = prefs.getString(KEY_SUBMITTAL_JSON, null)
            if (!cachedSubmittalJson.isNullOrBlank()) {
                val adapter = moshi.adapter(PaymentSubmissionDto::class.java)
                adapter.fromJson(cachedSubmittalJson)?.let {
                    _latestSubmission.value = it
                }
            }

            // Restore user subscription status
            val cachedStatusEnum = prefs.getString(KEY_STATUS_ENUM, null)
            if (!cachedStatusEnum.isNullOrBlank()) {
                try {
                    // valueOf throws for a name that matches no constant, for example after a
                    // constant is renamed, and the status then stays NONE.
                    _userStatus.value = UserSubscriptionStatus.valueOf(cachedStatusEnum)
                } catch (e: Exception) {
                    // Ignore unknown status names
                }
            }

            // Run status calculation to adjust locally on launch
            computeLiveUserStatus()
        } catch (e: Exception) {
            Log.w(TAG, "Restore from local cache exception: ${e.message}")
        }
    }

    /**
     * All four keys go through one editor, and apply() writes them asynchronously. A null
     * subscription or submission removes its key, so a later restore cannot revive stale data.
     */
    internal fun persistToLocalCache() {
        try {
            val editor = prefs.edit()
            val settingsAdapter = moshi.adapter(PaymentSettingsDto::class.java)
            editor.putString(KEY_SETTINGS_JSON, settingsAdapter.toJson(_paymentSettings.value))

            val subAdapter = moshi.adapter(SubscriptionDto::class.java)
            _latestSubscription.value?.let {
                editor.putString(KEY_SUB_JSON, subAdapter.toJson(it))
            } ?: editor.remove(KEY_SUB_JSON)

            val subMittalAdapter = moshi.adapter(PaymentSubmissionDto::class.java)
            _latestSubmission.value?.let {
                editor.putString(KEY_SUBMITTAL_JSON, subMittalAdapter.toJson(it))
            } ?: editor.remove(KEY_SUBMITTAL_JSON)

            // The enum is stored by its name, which is what valueOf in restoreFromLocalCache
            // expects.
            editor.putString(KEY_STATUS_ENUM, _userStatus.value.name)
            editor.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Persist to local cache exception: ${e.message}")
        }
    }

    internal fun getService(): SupabaseRestService {
        // Retrofit requires a base URL that ends in '/', so one is appended to the configured
        // Supabase URL.
        val baseUrl = "${authRepo.getSupabaseUrl()}/"
        if (cachedService != null && cachedBaseUrl == baseUrl) {
            return cachedService!!
        }

        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, not headers or bodies, so the apikey and
            // Authorization values stay out of the log.
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Connect, read and write each time out after 25 seconds, and OkHttp may retry a request
        // on a connection failure.
        val httpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(25, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(25, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(25, java.util.concurrent.TimeUnit.SECONDS)
            .addInterceptor(logging)
            .addInterceptor { chain ->
                chain.proceed(chain.request())
            }
            .build()

        // The converter uses the same Moshi instance with the Kotlin adapter, so network DTOs
        // parse the same way as the cached JSON.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        val service = retrofit.create(SupabaseRestService::class.java)
        cachedService = service
        cachedBaseUrl = baseUrl
        return service
    }

    internal fun getAuthHeader(): String {
        val authState = authRepo.getAuthState().value
        // The session token is used only when the auth state is Authenticated with a non-blank
        // token. Otherwise the anon key is sent, so for a signed-out user the 401/403 retries
        // repeat the same header.
        return if (authState is AuthState.Authenticated && authState.token.isNotBlank()) {
            "Bearer ${authState.token}"
        } else {
            "Bearer ${authRepo.getSupabaseAnonKey()}"
        }
    }

    /**
     * Refreshes payment settings, profile, subscription and submissions.
     * Also run by the 10-second background heartbeat.
     */
    suspend fun refreshAllData(userId: String?, email: String?) = withContext(Dispatchers.IO) {
        _isLoading.value = true
        try {
            // Settings are fetched before the user check, so they refresh even for a signed-out
            // user.
            fetchPaymentSettings()

            if (userId.isNullOrBlank()) {
                // A signed-out user keeps no one's subscription, so the cache restored at the next
                // start cannot compute ACTIVE from it.
                _latestSubscription.value = null
                _latestSubmission.value = null
                _userStatus.value = UserSubscriptionStatus.NONE
                persistToLocalCache()
                return@withContext
            }

            val service = getService()
            val anonKey = authRepo.getSupabaseAnonKey()
            // The header is computed once per refresh and shared by all of the calls below.
            val authHeader = getAuthHeader()

            // Retrieve name for profile
            val user = authRepo.currentUser.value
            // The name falls back from the display name, to the part of the email before '@' (e.g.
            // "x@y" gives "x"), to "User".
            val name = user?.displayName ?: email?.substringBefore("@") ?: "User"

            if (!email.isNullOrBlank()) {
                // Failures are swallowed inside ensureProfileExists, so a failed upsert does not
                // block loading the subscription.
                ensureProfileExists(userId, name, email)
            }

            // 1. Load subscription
            try {
                // "eq.<id>" is a PostgREST equality filter; only the first returned row is kept.
                val subResp = service.getSubscription(anonKey, authHeader, "eq.$userId")
                if (subResp.isSuccessful && !subResp.body().isNullOrEmpty()) {
                    _latestSubscription.value = subResp.body()!!.first()
                } else if (subResp.code() == 401 || subResp.code() == 403) {
                    val retryResp = service.getSubscription(anonKey, "Bearer $anonKey", "eq.$userId")
                    if (retryResp.isSuccessful && !retryResp.body().isNullOrEmpty()) {
                        _latestSubscription.value = retryResp.body()!!.first()
                    } else {
                        _latestSubscription.value = null
                    }
                } else {
                    // Any other outcome, including a successful response with an empty list,
                    // clears the subscription. An exception instead keeps the previous value.
                    _latestSubscription.value = null
                }
            } catch (e: Exception) {
                Log.w(TAG, "Fetch subscription error: ${e.message}")
            }

            // 2. Load payment submissions
            try {
                val submittalResp = service.getPaymentSubmissions(anonKey, authHeader, "eq.$userId")
                var submittal: PaymentSubmissionDto? = null

                if (submittalResp.isSuccessful && !submittalResp.body().isNullOrEmpty()) {
                    submittal = submittalResp.body()!!.first()
                } else if (submittalResp.code() == 401 || submittalResp.code() == 403) {
                    val retryResp = service.getPaymentSubmissions(anonKey, "Bearer $anonKey", "eq.$userId")
                    if (retryResp.isSuccessful && !retryResp.body().isNullOrEmpty()) {
                        submittal = retryResp.body()!!.first()
                    }
                }

                // If not found or not approved, also look the submission up by email
                if (submittal == null || !submittal.status.equals("approved", ignoreCase = true)) {
                    if (!email.isNullOrBlank()) {
                        // The email is lowercased and trimmed before the exact equality filter, so
                        // a match needs the stored value in that form.
                        val emailResp = service.getPaymentSubmissionsByEmail(anonKey, authHeader, "eq.${email.lowercase().trim()}")
                        if (emailResp.isSuccessful && !emailResp.body().isNullOrEmpty()) {
                            val emailSubmittal = emailResp.body()!!.first()
                            if (submittal == null || emailSubmittal.status.equals("approved", ignoreCase = true)) {
                                submittal = emailSubmittal
                            }
                        } else if (emailResp.code() == 401 || emailResp.code() == 403) {
                            val retryEmailResp = service.getPaymentSubmissionsByEmail(anonKey, "Bearer $anonKey", "eq.${email.lowercase().trim()}")
                            if (retryEmailResp.isSuccessful && !retryEmailResp.body().isNullOrEmpty()) {
                                val emailSubmittal = retryEmailResp.body()!!.first()
                                if (submittal == null || emailSubmittal.status.equals("approved", ignoreCase = true)) {
                                    submittal = emailSubmittal
                                }
                            }
                        }
                    }
                }
                // This runs even when every lookup failed without throwing, which sets the
                // submission to null. A thrown exception skips it and keeps the previous
                // submission.
                _latestSubmission.value = submittal
            } catch (e: Exception) {
                Log.w(TAG, "Fetch payment submissions error: ${e.message}")
            }

            // 3. Evaluate the user status
            computeLiveUserStatus()

        } catch (e: Exception) {
            Log.e(TAG, "Refresh subscription data error: ${e.message}")
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Has its own try, so a settings failure cannot abort refreshAllData. An empty list or any
     * failed response keeps the previous settings.
     */
    private suspend fun fetchPaymentSettings() = withContext(Dispatchers.IO) {
        try {
            val service = getService()
            val anonKey = authRepo.getSupabaseAnonKey()
            val authHeader = getAuthHeader()

            val response = service.getPaymentSettings(anonKey, authHeader)
            if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                _paymentSettings.value = response.body()!!.first()
            } else if (response.code() == 401 || response.code() == 403) {
                val retryResponse = service.getPaymentSettings(anonKey, "Bearer $anonKey")
                if (retryResponse.isSuccessful && !retryResponse.body().isNullOrEmpty()) {
                    _paymentSettings.value = retryResponse.body()!!.first()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Fetch payment settings warning: ${e.message}")
        }
    }

    /**
     * Determines the user's exact subscription status based on rules.
     */
    private fun computeLiveUserStatus() {
        // Checks run in priority order: active premium subscription, approved submission, expired
        // subscription, then the submission status. For example, an expired subscription with an
        // approved submission gives ACTIVE, because approval is checked first. Statuses are
        // compared case-insensitively; "submitted" counts as PENDING, and any other value falls
        // through to NONE. Every branch persists the full state.
        val curSub = _latestSubscription.value
        val curSubmittal = _latestSubmission.value

        if (curSub != null && curSub.isActivePremium()) {
            _userStatus.value = UserSubscriptionStatus.ACTIVE
            persistToLocalCache()
            return
        }

        if (curSubmittal != null && curSubmittal.status.equals("approved", ignoreCase = true)) {
            _userStatus.value = UserSubscriptionStatus.ACTIVE
            persistToLocalCache()
            return
        }

        if (curSub != null && curSub.isExpired()) {
            _userStatus.value = UserSubscriptionStatus.EXPIRED
            persistToLocalCache()
            return
        }

        if (curSubmittal != null) {
            when (curSubmittal.status.lowercase()) {
                "pending" -> {
                    _userStatus.value = UserSubscriptionStatus.PENDING
                    persistToLocalCache()
                    return
                }
                "rejected" -> {
                    _userStatus.value = UserSubscriptionStatus.REJECTED
                    persistToLocalCache()
                    return
                }
                "submitted" -> {
                    _userStatus.value = UserSubscriptionStatus.PENDING
                    persistToLocalCache()
                    return
                }
            }
        }

        _userStatus.value = UserSubscriptionStatus.NONE
        persistToLocalCache()
    }

    /**
     * Ensures the user's profile row exists.
     */
    suspend fun ensureProfileExists(userId: String, name: String, email: String) = withContext(Dispatchers.IO) {
        // The profile is upserted by id, with at most one retry with the anon key on 401 or 403.
        // The retry's result is not checked, and other errors are only logged.
        try {
            val service = getService()
            val anonKey = authRepo.getSupabaseAnonKey()
            val authHeader = getAuthHeader()

            val profile = ProfileDto(id = userId, name = name, email = email)
            val resp = service.upsertProfile(anonKey, authHeader, profile)

            if (!resp.isSuccessful && (resp.code() == 401 || resp.code() == 403)) {
                service.upsertProfile(anonKey, "Bearer $anonKey", profile)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ensure profile exists warning: ${e.message}")
        }
    }

    /**
     * Upload screenshot to Supabase storage bucket and submit manual payment row.
     */
    suspend fun submitManualPayment(
        userId: String,
        payerName: String,
        email: String,
        transactionId: String,
        screenshotUri: Uri?
    ): Result<PaymentSubmissionDto> = withContext(Dispatchers.IO) {
        // The repository itself is passed in, so ManualPaymentSubmission works through this
        // instance's members; the Result comes from submit().
        ManualPaymentSubmission(userId, payerName, email, transactionId, this@SupabaseSubscriptionRepository, screenshotUri).submit()
    }

    internal suspend fun uploadScreenshot(userId: String, uri: Uri): String? = withContext(Dispatchers.IO) {
        // Returns null when the stream cannot be opened, the file is empty, the upload fails or
        // anything throws. The whole file is read into memory before upload.
        try {
            // Open stream from uri
            val contentResolver = context.contentResolver
            val inputStream = contentResolver.openInputStream(uri) ?: return@withContext null
            val bytes = inputStream.readBytes()
            inputStream.close()
            if (bytes.isEmpty()) return@withContext null

            val service = getService()
            val anonKey = authRepo.getSupabaseAnonKey()
            val authHeader = getAuthHeader()

            // Construct a unique screenshot file path
            val fileName = "${userId}_${System.currentTimeMillis()}.jpg"
            // The content type and the .jpg name are fixed whatever the image's real format. The
            // same byte-array body is reused for the retry, which OkHttp can write more than once.
            val requestBody = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())

            val uploadResponse = service.uploadScreenshot(anonKey, authHeader, fileName = fileName, body = requestBody)

            val finalResponse = if (!uploadResponse.isSuccessful && (uploadResponse.code() == 401 || uploadResponse.code() == 403)) {
                service.uploadScreenshot(anonKey, "Bearer $anonKey", fileName = fileName, body = requestBody)
            } else {
                uploadResponse
            }
            if (!finalResponse.isSuccessful) return@withContext null

            // Returns the URL if successfully uploaded
            val baseUrl = authRepo.getSupabaseUrl().trimEnd('/')
            // The URL is built locally in Supabase Storage's public object form for the
            // payment-screenshots bucket, not read from the upload response.
            return@withContext "$baseUrl/storage/v1/object/public/payment-screenshots/$fileName"
        } catch (e: Exception) {
            Log.e(TAG, "Upload screenshot exception: ${e.message}")
            null
        }
    }

    /**
     * Fetch streaming servers.
     */
    suspend fun getStreamingServers(): List<StreamingServerDto> = withContext(Dispatchers.IO) {
        // Returns an empty list on an empty response, a failed response or an exception, so
        // callers cannot tell "no servers" from an error.
        try {
            val service = getService()
            val anonKey = authRepo.getSupabaseAnonKey()
            val authHeader = getAuthHeader()

            val response = service.getStreamingServers(anonKey, authHeader)
            if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                return@withContext response.body()!!
            } else if (response.code() == 401 || response.code() == 403) {
                val fallbackResp = service.getStreamingServers(anonKey, "Bearer $anonKey")
                if (fallbackResp.isSuccessful && !fallbackResp.body().isNullOrEmpty()) {
                    return@withContext fallbackResp.body()!!
                }
            }
            emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "Fetch streaming servers warning: ${e.message}")
            emptyList()
        }
    }

    companion object {
        private const val TAG = "SupabaseSubRepo"
        private const val PREFS_NAME = "supabase_sync_prefs"
        private const val KEY_SETTINGS_JSON = "cached_settings_json"
        private const val KEY_SUB_JSON = "cached_subscription_json"
        private const val KEY_SUBMITTAL_JSON = "cached_submittal_json"
        private const val KEY_STATUS_ENUM = "cached_user_status"

        /**
         * Volatile makes the instance written under the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: SupabaseSubscriptionRepository? = null

        /**
         * Double-checked locking builds at most one instance. The first call also starts the
         * heartbeat, and later calls return that instance whatever context they pass.
         */
        fun getInstance(context: Context): SupabaseSubscriptionRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SupabaseSubscriptionRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
