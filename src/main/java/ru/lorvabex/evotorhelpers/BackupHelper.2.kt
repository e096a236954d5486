/*
 * Backs up an SQLite database file and restores it, using both a folder on external storage and a
 * remote HTTP service reached through Retrofit. Each backup entry point launches a coroutine that
 * suspends while a task runs on the companion's single-thread executor. That task compares
 * checksums, checks the age of the newest cloud backup, and then either reuses that backup or
 * uploads the file. An upload goes out in one request, or in 4 MB chunks linked by the returned
 * uuid for V2 files of at least 5 MB. A restore either copies a local file or downloads ranged
 * gzip parts, then replays default preferences that were saved in a __backup__ table inside the
 * database.
 */
package ru.lorvabex.evotorhelpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import ru.lorvabex.evotorhelpers.events.BackupRestoredEvent
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.evotorhelpers.workers.BackupWorker
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.data.isTableExists
import ru.lorvabex.helpers.dialogs.AlertDialogFragment
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment
import ru.lorvabex.helpers.retrofit.Callback
import ru.lorvabex.helpers.retrofit.CommonHandler

/**
 * Each instance builds its own OkHttp client and Retrofit API for baseUrl. shouldUseZip only
 * affects chunked uploads, and version decides whether chunked upload is possible at all.
 */
@Suppress("NAME_SHADOWING")
class BackupHelper(internal val context: Context, baseUrl: String, private val shouldUseZip: Boolean, private val version: Version = Version.V2) {

    companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val BACKUP_TIMEOUT = 24 * 60 * 60 * 1000L
        /**
         * Four days. checkLastBackups skips a new upload when the newest cloud backup is younger
         * than this.
         */
        const val BACKUP_TIMEOUT_MAX = BACKUP_TIMEOUT * 4
        const val BACKUP_TIMEOUT_CRITICAL = BACKUP_TIMEOUT * 3

        const val BACKUP_CHECK_PERIOD = 60 * 60 * 1000L

        /**
         * Directory under the external storage root. Each app gets its own subfolder, named after
         * its package.
         */
        const val BACKUP_FOLDER_NAME = "S\u0421backups"
        /**
         * Local copies are named <epoch seconds>.backup. getLocalBackups parses dates from that
         * name, and restoreLocalBackup rebuilds the name from a date.
         */
        const val BACKUP_FILE_EXTENSION = ".backup"

        /**
         * Private SharedPreferences file that holds the auto-backup flag and both last-backup
         * records. It is separate from the default preferences that backupPreferences saves.
         */
        private const val PREFERENCES_NAME = "BACKUP_PREFERENCES"
        private const val PROPERTY_DO_BACKUP = "PROPERTY_DO_BACKUP"
        private const val PROPERTY_LAST_LOCAL_BACKUP_INFO = "PROPERTY_LAST_LOCAL_BACKUP_INFO"
        private const val PROPERTY_LAST_CLOUD_BACKUP_INFO = "PROPERTY_LAST_CLOUD_BACKUP_INFO"
        /**
         * checkBackupsCount keeps at most this many files in the app's backup folder.
         */
        private const val MAX_LOCAL_BACKUPS = 5

        /**
         * One thread shared by all BackupHelper instances, so backup, upload and restore tasks run
         * one at a time in submission order. checkLastBackups queues performBackup here rather
         * than running it inside its callback.
         */
        private val threadPool: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun initAutoBackup(context: Context, baseUrl: String, databaseName: String, className: String, version: Version, isUsePreCompression: Boolean = false) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(PROPERTY_DO_BACKUP, true).apply()
            BackupWorker.startBackupWorker(context, baseUrl, databaseName, className, version, isUsePreCompression)
        }

        @JvmStatic
        fun isDoBackup(context: Context): Boolean {
            return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(PROPERTY_DO_BACKUP, false)
        }

        @JvmStatic
        fun firstStart(context: Context, baseUrl: String, databaseName: String, fragmentManager: FragmentManager, callback: RestoreCallback, version: Version, isUsePreCompression: Boolean = false) {
            val helper = BackupHelper(context, baseUrl, isUsePreCompression, version)
            helper.getLastBackups(FirstStartBackupsCallback(fragmentManager, callback, context, databaseName, helper))
        }

        @JvmStatic
        fun getLastCloudBackupInfo(context: Context): BackupInfo {
            val sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val json = sharedPreferences.getString(PROPERTY_LAST_CLOUD_BACKUP_INFO, null)
            val type = object : TypeToken<BackupInfo>() {

            }.type
            return Serializer.GSON.fromJson(json, type) ?: BackupInfo()
        }

        @JvmStatic
        fun setLastCloudBackupInfo(context: Context, backupInfo: BackupInfo) {
            val sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            sharedPreferences.edit().putString(PROPERTY_LAST_CLOUD_BACKUP_INFO, Serializer.GSON.toJson(backupInfo)).apply()
        }

        @JvmStatic
        fun getLastLocalBackupInfo(context: Context): BackupInfo {
            val sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val json = sharedPreferences.getString(PROPERTY_LAST_LOCAL_BACKUP_INFO, null)
            val type = object : TypeToken<BackupInfo>() {

            }.type
            return Serializer.GSON.fromJson(json, type) ?: BackupInfo()
        }

        @JvmStatic
        fun setLastLocalBackupInfo(context: Context, backupInfo: BackupInfo) {
            val sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            sharedPreferences.edit().putString(PROPERTY_LAST_LOCAL_BACKUP_INFO, Serializer.GSON.toJson(backupInfo)).apply()
        }

        @JvmStatic
        fun backupLocal(context: Context, database: File) {
            try {
                val databaseChecksum = BackupHelper.getChecksumMD5(database)
                val lastBackupChecksum = getLastLocalBackupInfo(context).databaseChecksum
                // The checksum matches the last local copy, so it returns without copying or
                // updating the stored info.
                if (lastBackupChecksum == databaseChecksum) return
                val backupFolder = File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER_NAME)
                // If a folder cannot be created, the backup ends without any error being reported.
                if (!backupFolder.exists() && !backupFolder.mkdirs()) return
                val backupAppFolder = File(backupFolder, context.packageName)
                if (!backupAppFolder.exists() && !backupAppFolder.mkdirs()) return
                // The name uses whole seconds, e.g. 5,000,999 ms gives 5000.backup. A second
                // backup within the same second makes copyTo throw, because overwrite defaults to
                // false, and the catch below logs it.
                val backupFilePath = File(backupAppFolder, "${Date().time / 1000}$BACKUP_FILE_EXTENSION")
                database.copyTo(backupFilePath)
                // Recorded only after the copy succeeds, so a failed copy is attempted again on
                // the next call.
                setLastLocalBackupInfo(context, BackupInfo(Date(), database.length(), databaseChecksum))
                // Runs after the new file exists, so the new copy is included in the count.
                checkBackupsCount(context, backupAppFolder)
            } catch (e: Exception) {
                LogHelper.showException(context, e)
            }
        }

        private fun checkBackupsCount(context: Context, backupFolder: File) {
            // Sorts by modification time and deletes the oldest files until MAX_LOCAL_BACKUPS
            // remain. With 7 files, indices 0 and 1 are deleted.
            val backups = backupFolder.listFiles()
            if (backups.size <= MAX_LOCAL_BACKUPS) return
            // Times are compared in whole seconds. sortBy is stable, so files modified within the
            // same second keep their listing order.
            backups.sortBy { file ->
                file.lastModified() / 1000
            }
            // The results of delete are not checked.
            for (i in 0 until (backups.size - MAX_LOCAL_BACKUPS)) backups[i].delete()
        }

        // checksum of the first 100 bytes of the database file
        @JvmStatic
        internal fun getChecksumMD5(databaseFile: File): String {
            // The DigestInputStream updates the digest as bytes pass through read. A file shorter
            // than 100 bytes is hashed in full.
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(100)
            return try {
                DigestInputStream(BufferedInputStream(FileInputStream(databaseFile), 8192), digest).use { dis ->
                    var total = 0
                    // Loops because a read may return fewer bytes than requested, and stops early
                    // at end of file.
                    while (total < 100) {
                        val r = dis.read(buffer, total, 100 - total)
                        if (r != -1) {
                            total += r
                        } else {
                            break
                        }
                    }
                }
                // Hex string of the digest, compared as text with the stored checksums.
                LogHelper.bytesToHex(digest.digest())
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Size of each upload and download chunk: 4,194,304 bytes.
         */
        private const val CHUNK_LIMIT = 1024 * 1024 * 4
        /**
         * Under V2, files of at least 5,242,880 bytes go through the chunked upload.
         */
        private const val SIZE_LIMIT = (1024 * 1024 * 5) // 5Mb

        const val MIN_DATABASE_SIZE_DIFFERENCE_PERCENT = 0.001
    }

    /**
     * Retrofit interface whose paths are relative to the helper's baseUrl.
     */
    interface BackupAPI {
        /**
         * Uploads the whole file in a single request.
         */
        @POST("backup")
        fun saveBackup(@Query("comment") comment: String?, @Body bytes: RequestBody): Call<Backup>

        /**
         * Chunked upload. backupV2 sends the first chunk with an empty uuid and each later chunk
         * with the uuid from the previous response. X-Start and X-End carry the chunk offsets, and
         * X-Size carries the total file length.
         */
        @Headers("X-Version: 2")
        @POST("backup/{uuid}")
        fun saveBackup(
                @Path("uuid") uuid: String,
                @Query("comment") comment: String?,
                @Body bytes: RequestBody,
                @Header("X-Start") start: Long,
                @Header("X-End") end: Long,
                @Header("X-Size") totalSize: Long?
        ): Call<Backup>

        @GET("backup")
        fun getLastBackups(): Call<List<Backup>>

        @Streaming
        @GET("backup/{uuid}")
        fun getBackup(@Path("uuid") uuid: String, @Query("gzip") gzip: Boolean, @Query("bytesFrom") bytesFrom: Long? = null, @Query("bytesTo") bytesTo: Long? = null): Call<ResponseBody>
    }

    /**
     * Entry used for both sources. getLocalBackups builds local entries from file names, while
     * remote entries are deserialised with date read from the period field.
     */
    class Backup(
            @SerializedName("period")
            val date: Date
    ) {
        /**
         * Every Backup created through this constructor gets a fresh random UUID.
         */
        val uuid = UUID.randomUUID().toString()
        val isLocal = true
        var comment: String? = null
    }

    /**
     * Error payload whose toString returns only the message.
     */
    class ErrorBody @JvmOverloads constructor(
            val code: Int?,
            val message: String,
            @Transient val detailError: String? = null
    ) {
        constructor(message: String) : this(null, message)

        override fun toString(): String {
            return message
        }
    }

    /**
     * Record of the last backup. When nothing was stored, the defaults give date 0 and size 0.
     */
    data class BackupInfo(
            val backupDate: Date = Date(0),
            val databaseSize: Long = 0,
            val databaseChecksum: String = ""
    )

    /**
     * A chunk of up to 4 MB must finish writing within the 60 s write timeout.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(200, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()
    private val gson = Serializer.GSON
    /**
     * Built eagerly, so an invalid baseUrl makes the constructor throw.
     */
    private val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(BackupAPI::class.java)

    /**
     * V2 enables chunked upload for large files. performBackup compares versions by their ordinal.
     */
    enum class Version {
        V1, V2
    }

    /**
     * Returns entries for the files in the app's backup folder, dating each one from its name in
     * seconds times 1000, e.g. 5000.backup gives Date(5,000,000). A name that is not a number
     * makes toLong throw.
     */
    private fun getLocalBackups(): List<Backup> {
        val localStorage = Environment.getExternalStorageDirectory()
        val backupFolder = File(localStorage, BACKUP_FOLDER_NAME)
        if (!backupFolder.exists()) return listOf()
        val backupAppFolder = File(backupFolder, context.packageName)
        if (!backupAppFolder.exists()) return listOf()

        return backupAppFolder.listFiles()?.map { file ->
            Backup(Date(file.nameWithoutExtension.toLong() * 1000))
        } ?: listOf()
    }

    /**
     * These convenience overloads forward to the full method with force false. This one passes no
     * callback, so its outcome is not reported.
     */
    fun backup(database: File, dispatcherForCallback: CoroutineDispatcher) {
        backup(database, null, null, null, dispatcherForCallback, false)
    }

    fun backup(database: File, callback: BackupCallback?, comment: String?, dispatcherForCallback: CoroutineDispatcher) {
        backup(database, callback, comment, null, dispatcherForCallback, false)
    }

    fun backup(database: File, callback: BackupCallback?, comment: String?, coroutineScope: CoroutineScope?, dispatcherForCallback: CoroutineDispatcher) {
        backup(database, callback, comment, coroutineScope, dispatcherForCallback, false)
    }

    fun backup(database: File, callback: BackupCallback?, dispatcherForCallback: CoroutineDispatcher) {
        backup(database, callback, null, null, dispatcherForCallback, false)
    }

    /**
     * Launches in the given scope, or GlobalScope, on dispatcherForCallback and suspends in
     * backupV1 while the work runs on the thread pool. The outcome is reported on that dispatcher:
     * isChanged true means an upload happened, false means the newest cloud backup was reused.
     */
    fun backup(database: File,
               callback: BackupCallback? = null,
               comment: String? = null,
               coroutineScope: CoroutineScope? = null,
               dispatcherForCallback: CoroutineDispatcher,
               force: Boolean = false) {
        // A null scope falls back to GlobalScope, which is not cancelled together with any caller.
        coroutineScope.let {
            if (it != null) {
                it
            } else {
                GlobalScope
            }
        }.launch(dispatcherForCallback) {
            try {
                val backup = backupV1(database, comment, force)
                // A cancelled scope receives no callback, but the task on the thread pool keeps
                // running to completion.
                if (isActive) {
                    val (backup, isChanged) = backup
                    if (isChanged) {
                        callback?.callback(backup)
                    } else {
                        callback?.callbackNotChanged(backup)
                    }
                }
            } catch (e: Throwable) {
                // Errors are delivered only while the coroutine is active. The Boolean returned by
                // error is not used.
                if (isActive) {
                    callback?.error(e)
                }
            }
        }
    }

    /**
     * Bridges the thread-pool task to a suspend function. BackupV1Task, or a method it calls, must
     * resume this continuation exactly once.
     */
    private suspend fun backupV1(database: File, comment: String? = null, force: Boolean = false): Pair<Backup, Boolean> {
        return suspendCoroutine { continuation ->
            threadPool.execute(BackupV1Task(database, force, this, continuation, comment))
        }
    }

    /**
     * Called when the checksum matches the last cloud backup. If the newest non-local entry is
     * younger than four days, that entry is returned with false; otherwise a full upload is
     * queued. For example, a 3-day-old cloud backup is reused, while a 5-day-old one triggers an
     * upload.
     */
    internal fun checkLastBackups(databaseChecksum: String, continuation: Continuation<Pair<Backup, Boolean>>, database: File, comment: String?) {
        getLastBackups(object : LastBackupsCallback {
            override fun callback(backups: List<Backup>, warning: Throwable?) {
                try {
                    // A failure to get the list fails the whole backup rather than triggering an
                    // upload.
                    if (warning != null) throw warning
                    val lastBackup = backups
                            .filter {
                                !it.isLocal
                            }
                            .maxByOrNull { backup ->
                                backup.date
                            }
                    if (lastBackup != null && (Date().time - lastBackup.date.time) < (BACKUP_TIMEOUT_MAX)) {
                        // This refreshes the stored cloud info with the current date even though
                        // nothing was uploaded.
                        setLastCloudBackupInfo(context, BackupInfo(Date(), database.length(), databaseChecksum))
                        continuation.resumeWith(Result.success(Pair(lastBackup, false)))
                    } else {
                        // The upload is queued on the single thread instead of running inside this
                        // callback.
                        threadPool.execute { performBackup(database, comment, continuation) }
                    }
                } catch (e: Throwable) {
                    continuation.resumeWith(Result.failure(e))
                }
            }
        })
    }

    /**
     * Saves preferences into the database, then uploads it in chunks (V2 and at least SIZE_LIMIT
     * bytes) or as one octet-stream body. For example, a 3 MB file always goes in one request,
     * while a 6 MB file under V2 goes in two chunks.
     */
    internal fun performBackup(database: File, comment: String?, continuation: Continuation<Pair<Backup, Boolean>>) {
        try {
            // This writes to the database file, so the checksum below is taken after that write.
            backupPreferences(database)
            val databaseChecksum = getChecksumMD5(database)
            // if database file less then 5 mb - block backups v2
            if (version >= Version.V2 && database.length() >= (SIZE_LIMIT)) {
                backupV2(database, databaseChecksum, comment, continuation)
            } else {
                val body: RequestBody = database.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                val response: Response<Backup> = api.saveBackup(comment, body).execute()
                val responseBody = response.body()
                // The status is checked first, and an unsuccessful response throws with the HTTP
                // message.
                if (!response.isSuccessful) throw IOException(response.message())
                if (responseBody == null) throw IOException("Пустое тело ответа.")
                // Stored only after the server returns a body, so a failed upload keeps the old
                // checksum and the next run tries again.
                setLastCloudBackupInfo(context, BackupInfo(Date(), database.length(), databaseChecksum))
                continuation.resumeWith(Result.success(Pair(responseBody, true)))
            }
        } catch (t: Throwable) {
            continuation.resumeWith(Result.failure(t))
        }
    }

    /**
     * The default callbackNotChanged forwards to callback, so an implementer that only overrides
     * callback receives both outcomes there.
     */
    interface BackupCallback {
        fun callback(backup: Backup)
        fun callbackNotChanged(backup: Backup) {
            callback(backup)
        }

        /**
         * backup ignores the returned value.
         */
        fun error(e: Throwable): Boolean {
            return false
        }
    }

    /**
     * Wraps the caller's callback so that preferences are restored from the new database before
     * success is reported. The restore runs on the thread pool, and BackupRestoredEvent is
     * broadcast locally whether the restore succeeds, fails or is cancelled.
     */
    fun restore(backup: Backup, database: File, callback: RestoreCallback?, coroutineScope: CoroutineScope? = null, dispatcherForCallback: CoroutineDispatcher) {
        val realCallback = object : RestoreCallback {
            override fun success() {
                // Runs on dispatcherForCallback. If it throws, the catch below reports the error
                // through error instead of success.
                restorePreferences(database)
                callback?.success()
            }

            override fun error(e: Throwable): Boolean {
                // With no caller callback, the error counts as handled.
                return callback?.error(e) ?: true
            }
        }
        coroutineScope.let {
            if (it != null) {
                it
            } else {
                GlobalScope
            }
        }.launch(dispatcherForCallback) {
            try {
                restoreBackup(backup, database)
                if (isActive) {
                    realCallback.success()
                }
            } catch (throwable: Throwable) {
                if (isActive) {
                    realCallback.error(throwable)
                } else {
                    // When the scope is already cancelled, the failure is only logged.
                    LogHelper.showException(context, throwable)
                }
            } finally {
                LocalBroadcastManager.getInstance(context).sendBroadcast(BackupRestoredEvent().toIntent())
            }
        }
    }

    /**
     * Same suspend bridge as backupV1. BackupRestoreTask resumes the continuation with Unit or
     * with the error.
     */
    private suspend fun restoreBackup(backup: Backup, database: File) {
        return suspendCoroutine { continuation ->
            threadPool.execute(BackupRestoreTask(backup, this, database, continuation))
        }
    }

    /**
     * Rebuilds the file name from the entry's date in seconds, so it only finds files named the
     * way backupLocal names them. A missing folder or file throws FileNotFoundException.
     */
    internal fun restoreLocalBackup(backup: Backup, database: File) {
        val backupFolder = File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER_NAME)
        if (!backupFolder.exists()) throw FileNotFoundException("Не найден каталог с резервными копиями.")
        val backupAppFolder = File(backupFolder, context.packageName)
        if (!backupAppFolder.exists()) throw FileNotFoundException("Не найден каталог с резервными копиями.")
        // For example, a date of 5,000,000 ms maps to 5000.backup.
        val backupFile = File(backupAppFolder, "${backup.date.time / 1000}$BACKUP_FILE_EXTENSION")
        if (!backupFile.exists()) throw FileNotFoundException("Не найден файл резервной копии.")
        // Local copies are raw database files, so nothing is decompressed.
        restoreDatabase(database, backupFile, false)
    }

    /**
     * Downloads the gzip form of the backup into a file in external app storage, in 4 MB ranges
     * appended one after another, then decompresses it over the database. A 10,000,000-byte total
     * is requested as 0-4194303, then 4194304-8388607, then 8388608-12582911. If the server
     * answers the third request with 8388608-9999999, the total written reaches 10,000,000 and the
     * loop ends.
     */
    internal fun restoreRemoteBackup(backup: Backup, database: File) {
        // Every download uses the same file, so the first part truncates whatever an earlier
        // download left there.
        val backupFile = File(context.getExternalFilesDir(null), "backup")
        var totalBytesWritten = 0L
        var totalBytesToWrite: Long

        do {
            // Calculate the range to download
            val bytesTo = totalBytesWritten + CHUNK_LIMIT - 1

            // Execute the API call to get the backup part
            val response: Response<ResponseBody> = api.getBackup(backup.uuid, true, totalBytesWritten, bytesTo).execute()

            // Check if the response is successful, otherwise throw an exception
            if (!response.isSuccessful) {
                throw IOException("Ошибка загрузки бэкапа: ${response.code()}")
            }

            // Get the body of the response, throw an exception if it's empty
            val body = response.body() ?: throw IllegalArgumentException("Пустое тело ответа")

            // 206 Partial Content; otherwise the server returned the entire file, write it to the file
            if (response.code() != 206) {
                // A non-206 answer carries the whole file. It is written with append false, so it
                // replaces the file contents, and the loop ends.
                body.byteStream().use { inputStream ->
                    writeToFile(inputStream, backupFile, false)
                }
                break
            }

            val contentRange = response.headers()["Content-Range"] ?: throw IOException("Отсутствует заголовок Content-Range")
            // The range the server reports is used instead of the requested one, so a shorter
            // final part is handled.
            val (bytesFrom, bytesUntil, totalBytes) = parseContentRange(contentRange)

            // Taken from each response. The loop condition uses the latest value.
            totalBytesToWrite = totalBytes

            val bytesToWrite = bytesUntil - bytesFrom + 1

            // Write the downloaded bytes to the file
            val bytesWritten = body.byteStream().use { inputStream ->
                writeToFile(inputStream, backupFile, totalBytesWritten != 0L, bytesToWrite)
            }

            totalBytesWritten += bytesWritten

            // Check if the number of bytes written is correct, otherwise throw an exception
            if (bytesWritten != bytesToWrite) {
                throw IOException("Записанное количество байт отличается от ожидаемого.")
            }
        } while (totalBytesWritten < totalBytesToWrite)

        // Downloads always request gzip=true, so the file is decompressed here.
        restoreDatabase(database, backupFile, true)
    }

    /**
     * With bytesToWrite -1, copies the whole stream. Otherwise it copies at most that many bytes,
     * stopping early if the stream ends. It returns the count actually written, so the caller can
     * detect a short part.
     */
    private fun writeToFile(inputStream: InputStream, backupFile: File, append: Boolean, bytesToWrite: Long = -1): Long {
        var bytesWritten = 0L
        FileOutputStream(backupFile, append).use { out: OutputStream ->
            if (bytesToWrite == -1L) {
                bytesWritten = inputStream.copyTo(out, 1024 * 1024)
            } else {
                val buffer = ByteArray(1024 * 1024) // 1MB buffer
                var bytesRead = 0
                var bytesLeft = bytesToWrite

                // Each read asks for at most the bytes still left, so it never consumes past the
                // part. For example, with 1,611,392 bytes left it reads at most 1,048,576, then
                // 562,816.
                while (bytesLeft > 0 && inputStream.read(buffer, 0, minOf(buffer.size.toLong(), bytesLeft).toInt()).also { bytesRead = it } != -1) {
                    out.write(buffer, 0, bytesRead)
                    bytesWritten += bytesRead
                    bytesLeft -= bytesRead
                }
            }
        }
        return bytesWritten
    }

    /**
     * Parses "bytes from-until/total", e.g. "bytes 0-4194303/10000000" gives (0, 4194303,
     * 10000000). A header whose total is not numeric does not match and throws.
     */
    private fun parseContentRange(contentRange: String): Triple<Long, Long, Long> {
        val rangeRegex = """bytes (\d+)-(\d+)/(\d+)""".toRegex()
        val matchResult = rangeRegex.find(contentRange) ?: throw Exception("Не удалось распарсить Content-Range")
        val (fromStr, untilStr, totalStr) = matchResult.destructured
        val from = fromStr.toLong()
        val until = untilStr.toLong()
        val total = totalStr.toLong()
        return Triple(from, until, total)
    }

    /**
     * Creates parent folders, so a database that does not exist yet can be restored, then
     * truncates and overwrites the database in place.
     */
    private fun restoreDatabase(database: File, backupFile: File, isGZIP: Boolean) {
        database.parentFile?.mkdirs()
        database.createNewFile()
        FileInputStream(backupFile).use { fis: FileInputStream ->
            FileOutputStream(database).use { fos: FileOutputStream ->
                if (!isGZIP) {
                    fis.copyTo(fos)
                } else {
                    GZIPInputStream(fis).use { gis ->
                        gis.copyTo(fos)
                    }
                }

            }
        }
    }

    /**
     * success may throw JSONException, since the wrapper in restore replays preferences before
     * calling the caller.
     */
    interface RestoreCallback {
        @Throws(JSONException::class)
        fun success()
        fun error(e: Throwable): Boolean {
            return false
        }
    }

    /**
     * The local list is read synchronously, then the remote list is fetched asynchronously through
     * CommonHandler. A null callback means nothing is read or fetched.
     */
    fun getLastBackups(callback: LastBackupsCallback?) {
        if (callback == null) return
        val localBackups = getLocalBackups()
        api.getLastBackups().enqueue(CommonHandler(context, LastBackupsRetrofitCallback(callback, localBackups)))
    }

    interface LastBackupsCallback {
        /**
         * [warning] - не нулл, если в процессе получения бэкапов были какие-нибудь проблемы
         */
        fun callback(backups: List<Backup>, warning: Throwable?)
    }

    /**
     * Saves the default SharedPreferences as JSON under name 'preferences' in __backup__,
     * replacing any earlier row, so the uploaded database carries them. Each entry becomes a
     * Triple of key, type name and value, so Gson writes the fields first, second and third.
     * String sets and other types are dropped.
     */
    private fun backupPreferences(database: File) {
        SQLiteDatabase.openDatabase(database.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS __backup__ (" +
                    "name TEXT NOT NULL PRIMARY KEY, " +
                    "value TEXT)"
            )
            val cv = ContentValues()
            cv.put("name", "preferences")
            cv.put("value", Serializer.GSON.toJson(
                    PreferenceManager.getDefaultSharedPreferences(context).all.asSequence()
                            .mapNotNull { (key, value) ->
                                when (value) {
                                    is String -> Triple(key, "String", value)
                                    is Boolean -> Triple(key, "Boolean", value)
                                    is Float -> Triple(key, "Float", value)
                                    is Int -> Triple(key, "Int", value)
                                    is Long -> Triple(key, "Long", value)
                                    else -> null
                                }
                            }.toList()
            ))
            db.insertWithOnConflict("__backup__", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Reads the 'preferences' row back and uses it only if it looks like a JSON array and parses.
     * Each entry is then written into the default preferences according to its stored type name,
     * and unknown type names are skipped. A missing table, row or unparsable value returns without
     * any change.
     */
    private fun restorePreferences(database: File) {
        val data = SQLiteDatabase.openDatabase(database.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            if (!db.isTableExists("__backup__")) return
            db.query("__backup__", arrayOf("value"), "name = ?", arrayOf("preferences"), null, null, null).use { cursor ->
                (if (cursor.moveToNext() && !cursor.isNull(0)) {
                    cursor.getString(0)
                } else {
                    null
                })?.let { data ->
                    if (data.startsWith("[") && data.endsWith("]")) try {
                        JSONArray(data)
                    } catch (ignore: Exception) {
                        null
                    } else null
                }
            }
        } ?: return
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        for (i in 0 until data.length()) {
            val obj = data.getJSONObject(i)
            when (obj.getString("second")) {
                "String" -> editor.putString(obj.getString("first"), obj.getString("third"))
                "Int" -> editor.putInt(obj.getString("first"), obj.getInt("third"))
                "Long" -> editor.putLong(obj.getString("first"), obj.getLong("third"))
                "Float" -> editor.putFloat(obj.getString("first"), obj.getDouble("third").toFloat())
                "Boolean" -> editor.putBoolean(obj.getString("first"), obj.getBoolean("third"))
                else -> continue
            }
        }
        // commit writes synchronously, so the values are in place before the caller's success
        // callback runs.
        editor.commit()
    }

    /**
     * Uploads the file in CHUNK_LIMIT pieces, in order, gzipped into the cache first when
     * shouldUseZip is set; the last response is the result. Each range runs from start up to an
     * exclusive end, so a 6,000,000-byte file gives (0, 4194304) and (4194304, 6000000).
     */
    private fun backupV2(database: File, databaseChecksum: String, comment: String?, continuation: Continuation<Pair<Backup, Boolean>>) {
        // A zip failure is thrown to performBackup, which resumes the continuation with that
        // failure.
        var (file, contentType) = if (shouldUseZip) {
            val file = zip(context, database).getOrThrow()
            val contentType = "application/x-gzip"
            Pair(file, contentType)
        } else {
            val contentType = "application/octet-stream"
            Pair(database, contentType)
        }

        try {
            var responseBody: Backup? = null

            // Calculate the number of chunks
            val chunkCount = ceil(file.length() * 1.0 / CHUNK_LIMIT).toInt()

            val chunkRanges = (1..chunkCount).map { index ->
                val rangeStart: Long = (index - 1) * CHUNK_LIMIT.toLong()
                val rangeEnd: Long = minOf(index * CHUNK_LIMIT, file.length().toInt()).toLong()
                Pair(rangeStart, rangeEnd)
            }

            for (chunkRange in chunkRanges) {
                val (rangeStart, rangeEnd) = chunkRange
                val requestBody = readBytes(file, rangeStart, (rangeEnd - rangeStart).toInt())
                // Read before the request, so each chunk carries the uuid from the previous
                // response.
                val uuid = responseBody?.uuid.orEmpty()
                val body: RequestBody = requestBody.toRequestBody(contentType.toMediaTypeOrNull())
                val response: Response<Backup> = api
                        .saveBackup(uuid, comment, body, rangeStart, rangeEnd, file.length())
                        .execute()
                // Assigned before the status check, so the next iteration can read its uuid.
                responseBody = response.body()
                if (!response.isSuccessful) throw IOException(response.message())
                if (responseBody == null) throw IOException("Пустое тело ответа.")
            }

            // Size and checksum describe the original database, not the gzip file.
            setLastCloudBackupInfo(context, BackupInfo(Date(), database.length(), databaseChecksum))
            continuation.resumeWith(Result.success(Pair(responseBody
                    ?: throw IOException("Backup is null."), true)))
        } catch (t: Throwable) {
            continuation.resumeWith(Result.failure(t))
        } finally {
            // The temporary gzip file is removed after both success and failure. The database
            // itself is never deleted here.
            if (shouldUseZip) saveDelete(file)
        }
    }

    @Throws(IOException::class)
    private fun readBytes(file: File, from: Long, size: Int): ByteArray {
        val buffer = ByteArray(size)
        FileInputStream(file).use { inputStream ->
            var bytesRead = 0

            // Move to the from position in the file
            var skipped = 0L
            while (skipped < from) {
                skipped += inputStream.skip(from)
            }

            // Read size bytes from the file
            while (bytesRead < size) {
                val read = inputStream.read(buffer, bytesRead, size - bytesRead)
                if (read > 0) {
                    bytesRead += read
                } else {
                    throw IOException("Ошибка чтения файла.")
                }
            }
        }
        return buffer
    }


    /**
     * Gzips srcFile to <cacheDir>/tmp/<name>.gz, deleting any earlier file with that name first.
     * Errors are returned inside a Result instead of being thrown.
     */
    private fun zip(context: Context, srcFile: File): Result<File> {
        return try {
            val tmpDir = File(context.cacheDir, "tmp")
            if (!tmpDir.exists()) {
                tmpDir.mkdirs()
            }
            val destinationFile = File(tmpDir, srcFile.name + ".gz")
            saveDelete(destinationFile)
            GZIPOutputStream(BufferedOutputStream(FileOutputStream(destinationFile))).use { gzipOS ->
                FileInputStream(srcFile).use { inputStream ->
                    inputStream.copyTo(gzipOS, 4096)
                }
            }
            Result.success(destinationFile)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Deletes the file if it exists. Failures are ignored.
     */
    private fun saveDelete(destinationFile: File) {
        if (destinationFile.exists()) {
            try {
                destinationFile.delete()
            } catch (e: Exception) {
            }
        }
    }
}

/**
 * Runs on the helper's single thread: an unchanged database (same checksum as the last cloud
 * backup) only checks the last cloud backups; otherwise, or with force, a new backup is made.
 */
internal class BackupV1Task(
    private val database: File,
    private val force: Boolean,
    private val helper: BackupHelper,
    private val continuation: Continuation<Pair<BackupHelper.Backup, Boolean>>,
    private val comment: String?
) : Runnable {
    /**
     * Resumes the continuation here only on failure. On the other paths, the helper method that is
     * called resumes it, possibly later from a network callback.
     */
    override fun run() {
        try {
            // A missing database fails before any checksum or network call.
            if (!database.exists()) {
                throw RuntimeException("База данных пуста")
            }
            val checksum = BackupHelper.getChecksumMD5(database)
            // База не менялась с последней облачной копии
            if (!force && BackupHelper.getLastCloudBackupInfo(helper.context).databaseChecksum == checksum) {
                helper.checkLastBackups(checksum, continuation, database, comment)
            } else {
                helper.performBackup(database, comment, continuation)
            }
        } catch (e: Throwable) {
            continuation.resumeWithException(e)
        }
    }
}

/**
 * Chooses a local file copy or a remote download according to the entry's isLocal flag, then
 * resumes the restore coroutine with Unit or with the thrown error.
 */
internal class BackupRestoreTask(
    private val backup: BackupHelper.Backup,
    private val helper: BackupHelper,
    private val database: File,
    private val continuation: Continuation<Unit>
) : Runnable {
    override fun run() {
        try {
            if (backup.isLocal) {
                helper.restoreLocalBackup(backup, database)
            } else {
                helper.restoreRemoteBackup(backup, database)
            }
            continuation.resume(Unit)
        } catch (e: Throwable) {
            continuation.resumeWithException(e)
        }
    }
}

/**
 * Offers, through a yes/no dialog, to restore the first entry of the merged newest-first list,
 * which may be local or cloud. An empty list or a declined dialog reports an error to the
 * RestoreCallback. An empty list after a fetch problem also shows an alert.
 */
internal class FirstStartBackupsCallback(
    private val fragmentManager: FragmentManager,
    private val callback: BackupHelper.RestoreCallback,
    private val context: Context,
    private val databaseName: String,
    private val backupHelper: BackupHelper
) : BackupHelper.LastBackupsCallback {
    override fun callback(backups: List<BackupHelper.Backup>, warning: Throwable?) {
        // Showing a dialog after the state is saved would throw, so it returns without calling the
        // callback.
        if (fragmentManager.isStateSaved) {
            return
        }
        if (backups.isEmpty()) {
            if (warning != null) {
                AlertDialogFragment.newInstance(
                    "Внимание",
                    "Не удалось проверить наличие резервных копий. Если Вы ранее пользовались приложением, то не забудьте восстановить резервную копию."
                ).show(fragmentManager, null)
            }
            callback.error(IOException("Не удалось проверить наличие резервных копий."))
            return
        }
        // Index 0 is the newest entry, because LastBackupsRetrofitCallback sorts the list by date
        // in descending order.
        val backup = backups[0]
        val fragment = YesNoDialogFragment.newInstance(
            "Восстановление",
            "Восстановить резервную копию от " + FormatHelper.FORMAT_DATETIME.format(backup.date) + "?"
        )
        fragment.setCallback(object : DialogCallback {
            override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.error(Exception("Восстановление резервной копии отменено пользователем."))
                    return
                }
                // Restores over the app's own database path for databaseName.
                val database = context.getDatabasePath(databaseName)
                // Results are delivered on the main thread, where the success path also restores
                // preferences.
                backupHelper.restore(backup, database, callback, null, Dispatchers.Main)
            }
        })
        fragment.show(fragmentManager, null)
    }
}

/**
 * A network failure still delivers the local list, with the error passed as warning. The merged
 * list is newest first.
 */
internal class LastBackupsRetrofitCallback(
    private val callback: BackupHelper.LastBackupsCallback,
    private val localBackups: List<BackupHelper.Backup>
) : Callback<List<BackupHelper.Backup>> {
    /**
     * A null body counts as an empty remote list, with no warning.
     */
    override fun onSuccess(body: List<BackupHelper.Backup>?, response: Response<List<BackupHelper.Backup>>) {
        complete(body ?: emptyList(), null)
    }

    override fun onError(e: Throwable): Boolean {
        complete(emptyList(), e)
        // The local list is delivered before the base error handling runs.
        return super.onError(e)
    }

    private fun complete(remote: List<BackupHelper.Backup>, warning: Throwable?) {
        // Concatenation keeps any duplicates, and the dates alone decide the order.
        callback.callback((localBackups + remote).sortedByDescending { it.date }, warning)
    }
}
