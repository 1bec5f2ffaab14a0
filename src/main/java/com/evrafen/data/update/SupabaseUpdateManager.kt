/*
 * Checks a Supabase table for a newer build, then downloads and installs its APK. checkForUpdates
 * reads the top app_updates row by version_code with the project's anon key and returns it only
 * when it beats the running build. downloadAndInstallApk then streams the APK to a fixed file
 * under the app's files directory and opens the system installer on it through a content URI.
 * Progress and failures travel through the shared downloadState flow, which starts at Idle. One
 * OkHttp client serves both calls.
 */
package com.evrafen.data.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.evrafen.BuildConfig
import com.evrafen.data.auth.SupabaseAuthRepository
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app updates from the Supabase app_updates table: the newest row is offered when its
 * version_code is above this build's, and its APK is downloaded and handed to the package installer.
 */
object SupabaseUpdateManager {
    private const val TAG = "SupabaseUpdateManager"
    /**
     * This must match the authority of a FileProvider declared for the app. Otherwise
     * getUriForFile throws, and the install step reports an Error.
     */
    private const val FILE_PROVIDER_AUTHORITY = "com.evrafen.fileprovider"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    /**
     * This is process-wide state: one download at a time is assumed, and a second download
     * overwrites the same values and the same file.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    /**
     * The 60-second read timeout applies between reads of the APK stream, not to the whole
     * download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun getSupabaseUrl(context: Context): String = SupabaseAuthRepository.getInstance(context).getSupabaseUrl()

    fun getAnonKey(context: Context): String = SupabaseAuthRepository.getInstance(context).getSupabaseAnonKey()

    /**
     * The newest app_updates row when its version_code is above BuildConfig.VERSION_CODE, else null;
     * failures give null too. Nothing is cached, so a forced check asks the server like any other.
     */
    suspend fun checkForUpdates(context: Context, forceCheck: Boolean): SupabaseUpdateItem? = withContext(Dispatchers.IO) {
        try {
            val anonKey = getAnonKey(context)
            // The anon key is both the apikey and the bearer token, so the query runs with
            // anonymous rights. Descending version_code with limit=1 asks for the single newest
            // row.
            val request = Request.Builder()
                .url("${getSupabaseUrl(context)}/rest/v1/app_updates?select=*&order=version_code.desc&limit=1")
                .addHeader("apikey", anonKey)
                .addHeader("Authorization", "Bearer $anonKey")
                .addHeader("Accept", "application/json")
                .build()
            Log.d(TAG, "Checking for updates (forced: $forceCheck)")
            // use closes the response on every path, including the early null return.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "app_updates returned HTTP ${response.code}")
                    return@withContext null
                }
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val type = Types.newParameterizedType(List::class.java, SupabaseUpdateItem::class.java)
                val adapter: JsonAdapter<List<SupabaseUpdateItem>> = moshi.adapter(type)
                // An empty array gives null through firstOrNull. A missing body becomes "", which
                // Moshi cannot parse; the resulting exception is turned into null by the catch
                // below.
                val newest = adapter.fromJson(response.body?.string().orEmpty())?.firstOrNull()
                // Strictly greater: a row with version_code 42 is offered to build 41, while a row
                // equal to the build gives null.
                newest?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Update check error: ${e.message}")
            null
        }
    }

    /**
     * Downloads the APK into the app's files, reporting through [downloadState], then opens the
     * package installer on it through the FileProvider.
     */
    suspend fun downloadAndInstallApk(context: Context, url: String) {
        // A null file means the download already failed and downloadState already holds the Error,
        // so there is nothing left to do here.
        val apkFile = withContext(Dispatchers.IO) { downloadApk(context, url) } ?: return
        try {
            val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // The read grant lets the installer open the content URI. NEW_TASK is needed
                // because the context passed in need not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install intent error: ${e.message}")
            // This replaces the Completed state that downloadApk set, so observers see that the
            // install step failed.
            _downloadState.value = DownloadState.Error("Unable to open the installer: ${e.message}")
        }
    }

    /**
     * Streams the response body into filesDir/updates/update.apk, replacing any earlier file. It
     * returns the file, or null after setting an Error state for an HTTP failure, a missing body
     * or any exception.
     */
    private fun downloadApk(context: Context, url: String): File? {
        _downloadState.value = DownloadState.Downloading(0)
        try {
            val apkFile = File(File(context.filesDir, "updates").apply { mkdirs() }, "update.apk")
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    _downloadState.value = DownloadState.Error("Download failed (HTTP ${response.code})")
                    return null
                }
                // contentLength is -1 when the server sends no length. In that case the state
                // stays at Downloading(0) until Completed.
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            done += read
                            if (total > 0) {
                                // Percent of bytes so far: 12_500_000 of 50_000_000 gives 25. The
                                // product is taken in Long before dividing, so large files do not
                                // overflow.
                                _downloadState.value = DownloadState.Downloading((done * 100 / total).toInt())
                            }
                        }
                    }
                }
            }
            _downloadState.value = DownloadState.Completed
            return apkFile
        } catch (e: Exception) {
            Log.e(TAG, "APK download error: ${e.message}")
            _downloadState.value = DownloadState.Error(e.message ?: "Download failed")
            return null
        }
    }
}
