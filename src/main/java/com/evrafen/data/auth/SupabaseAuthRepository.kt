/*
 * Keeps the Supabase sign-in session and publishes it as two StateFlows: currentUser for the user
 * and getAuthState for the state with its token. signUp, signIn and signOut run on Dispatchers.IO
 * and reach GoTrue through call, a blocking OkHttp request that throws with the server's message
 * on any non-2xx reply. Each successful sign-in reply becomes the stored token and user through
 * startSession, and each error becomes AuthState.Error through fail. getInstance keeps one
 * repository per process, whose constructor restores the saved session before anyone reads the
 * flows.
 */
package com.evrafen.data.auth

import android.content.Context
import android.util.Log
import com.evrafen.AppSettings
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sign up, log in and log out against Supabase auth (its GoTrue REST endpoints). The session, the
 * access token and the user, is kept in SharedPreferences and restored at start.
 */
class SupabaseAuthRepository private constructor(context: Context) {

    /**
     * Token and user JSON live in a private preferences file under KEY_ACCESS_TOKEN and
     * KEY_USER_JSON; a restore needs both.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Set together with _authState by startSession, restoreSession and signOut; fail leaves it as
     * it was, so after a failed login a previous user stays here while the state is Error.
     */
    private val _currentUser = MutableStateFlow<SupabaseUser?>(null)
    val currentUser: StateFlow<SupabaseUser?> = _currentUser.asStateFlow()

    private val _authState = MutableStateFlow<AuthState>(AuthState.Unauthenticated)

    /**
     * Runs on the thread that first calls getInstance and reads preferences there, so the flows
     * already hold a restored session when the constructor returns.
     */
    init {
        restoreSession()
    }

    /**
     * A trailing slash is dropped so call can append "/auth/v1/" without doubling it.
     */
    fun getSupabaseUrl(): String = AppSettings.supabaseUrl.trimEnd('/')

    fun getSupabaseAnonKey(): String = AppSettings.supabaseAnonKey

    fun getAuthState(): StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Sends the name as both name and full_name in user metadata, which parseUser reads back in
     * that order. A failed request ends in fail; a reply with access_token starts the session at
     * once.
     */
    suspend fun signUp(name: String, email: String, password: String): Result<SupabaseUser> = withContext(Dispatchers.IO) {
        _authState.value = AuthState.Loading
        val metadata = JSONObject().put("name", name).put("full_name", name)
        val body = JSONObject().put("email", email).put("password", password).put("data", metadata)
        val reply = runCatching { call("signup", body) }
        val session = reply.getOrNull()
        when {
            session == null -> fail(reply.exceptionOrNull())
            session.has("access_token") -> Result.success(startSession(session))
            // No session comes back while the project wants the e-mail confirmed first; logging in
            // then reports Supabase's reason.
            else -> signIn(email, password)
        }
    }

    /**
     * Password grant against the token endpoint; its reply carries access_token and user, which
     * startSession needs. Loading is set first, so observers see Loading, then Authenticated or
     * Error.
     */
    suspend fun signIn(email: String, password: String): Result<SupabaseUser> = withContext(Dispatchers.IO) {
        _authState.value = AuthState.Loading
        val body = JSONObject().put("email", email).put("password", password)
        val reply = runCatching { call("token?grant_type=password", body) }
        val session = reply.getOrNull()
        if (session != null) Result.success(startSession(session)) else fail(reply.exceptionOrNull())
    }

    /**
     * The server logout is best effort: its failure is only logged and the local session is
     * cleared anyway. Without an Authenticated state no request is sent.
     */
    suspend fun signOut() {
        withContext(Dispatchers.IO) {
            val token = (_authState.value as? AuthState.Authenticated)?.token
            if (token != null) {
                try {
                    call("logout", JSONObject(), token)
                } catch (e: Exception) {
                    Log.w(TAG, "Logout request failed: ${e.message}")
                }
            }
            // Both keys are removed together, so a later restoreSession finds nothing; apply
            // writes the file in the background.
            prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_USER_JSON).apply()
            _currentUser.value = null
            _authState.value = AuthState.Unauthenticated
        }
    }

    private fun restoreSession() {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)
        val userJson = prefs.getString(KEY_USER_JSON, null)
        // Either value missing or blank leaves the state Unauthenticated without touching the
        // network.
        if (token.isNullOrBlank() || userJson.isNullOrBlank()) return
        try {
            val user = parseUser(JSONObject(userJson))
            _currentUser.value = user
            _authState.value = AuthState.Authenticated(user, token)
        } catch (e: Exception) {
            // A user JSON that cannot be parsed leaves the state Unauthenticated; the stored
            // values stay in preferences until a sign-in or sign-out replaces them.
            Log.w(TAG, "Restore session exception: ${e.message}")
            return
        }

        // The stored user is used at once; the server's copy replaces it when it answers
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // GET of the current user with the stored token, since a null body makes call use
                // GET. A failing check, a rejected token included, is only logged and the session
                // stays Authenticated with the stored user.
                val fresh = call("user", null, token)
                // Applied only if the same token is still current, so a sign-out or a new login
                // made while the check ran is not undone.
                if ((_authState.value as? AuthState.Authenticated)?.token == token) {
                    // Wrapped as a session object so startSession saves the fresh user next to the
                    // unchanged token.
                    startSession(JSONObject().put("access_token", token).put("user", fresh))
                }
            } catch (e: Exception) {
                Log.w(TAG, "Session check warning: ${e.message}")
            }
        }
    }

    private fun startSession(session: JSONObject): SupabaseUser {
        // getString and getJSONObject throw when access_token or user is missing, so nothing is
        // saved or published for an incomplete reply.
        val token = session.getString("access_token")
        val userJson = session.getJSONObject("user")
        val user = parseUser(userJson)
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, token)
            .putString(KEY_USER_JSON, userJson.toString())
            .apply()
        _currentUser.value = user
        _authState.value = AuthState.Authenticated(user, token)
        return user
    }

    private fun fail(error: Throwable?): Result<SupabaseUser> {
        // A null error, or one without a message, yields "Authentication failed"; a null error is
        // replaced by a new IOException so the failure always carries a Throwable.
        val message = error?.message ?: "Authentication failed"
        _authState.value = AuthState.Error(message)
        return Result.failure(error ?: IOException(message))
    }

    private fun parseUser(json: JSONObject): SupabaseUser {
        val metadata = json.optJSONObject("user_metadata")
        // Takes the first non-blank of name and full_name; isNull is checked first because
        // optString would turn a JSON null into the text "null". With no metadata, or both blank,
        // displayName is null, and a missing email becomes "".
        val name = listOf("name", "full_name")
            .map { if (metadata == null || metadata.isNull(it)) "" else metadata.optString(it) }
            .firstOrNull { it.isNotBlank() }
        return SupabaseUser(id = json.getString("id"), email = json.optString("email"), displayName = name)
    }

    /**
     * One GoTrue call; a failed one throws with Supabase's own message (error_description or msg).
     */
    private fun call(path: String, body: JSONObject?, token: String? = null): JSONObject {
        // The anon key goes in apikey on every call; Authorization carries the user token when one
        // is given and the anon key otherwise.
        val anonKey = getSupabaseAnonKey()
        val builder = Request.Builder()
            .url("${getSupabaseUrl()}/auth/v1/$path")
            .header("apikey", anonKey)
            .header("Authorization", "Bearer ${token ?: anonKey}")
        // A body makes the request a JSON POST, no body a GET.
        if (body != null) builder.post(body.toString().toRequestBody(JSON)) else builder.get()

        // Blocking execute, so it must run off the main thread, as every caller here arranges with
        // Dispatchers.IO; use closes the response.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A body that is not a JSON object becomes an empty one, so the lookup below still
            // runs and falls back to the status, e.g. a 500 with an HTML page gives
            // "Authentication failed (500)".
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                // The first non-blank of error_description, msg, message and error becomes the
                // exception message, e.g. {"msg":"x","error":"y"} gives "x".
                val message = listOf("error_description", "msg", "message", "error")
                    .map { json.optString(it) }
                    .firstOrNull { it.isNotBlank() }
                throw IOException(message ?: "Authentication failed (${response.code})")
            }
            return json
        }
    }

    companion object {
        private const val TAG = "SupabaseAuthRepo"
        private const val PREFS_NAME = "supabase_auth_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_USER_JSON = "user_json"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @Volatile
        private var INSTANCE: SupabaseAuthRepository? = null

        /**
         * Double-checked locking on the volatile INSTANCE; the application context is kept, so the
         * singleton holds no Activity.
         */
        fun getInstance(context: Context): SupabaseAuthRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SupabaseAuthRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
