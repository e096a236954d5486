/*
 * Backs up a database file and restores it from a local or a cloud copy. backupV1 hashes the
 * database with MD5 and compares the hash with the last cloud upload info kept in
 * SharedPreferences. It then either reuses a matching remote backup or runs performBackup.
 * performBackup stores a local .db copy with a JSON .meta file, uploads it through BackupApi, and
 * records the new checksum. getLastBackups merges local copies with a cloud listing, firstStart
 * offers the newest of them for restore, and restore copies or downloads it over the database on a
 * separate thread.
 */
package ru.lorvabex.evotorhelpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import ru.lorvabex.helpers.FormatHelper
import ru.lorvabex.helpers.dialogs.AlertDialogFragment
import ru.lorvabex.helpers.dialogs.DialogCallback
import ru.lorvabex.helpers.dialogs.YesNoDialogFragment
import ru.lorvabex.helpers.retrofit.Callback

/**
 * maxLocalBackupNumber caps how many entries localBackups returns, and maxCloudBackupNumber is the
 * limit sent with the cloud listing in getLastBackups.
 */
open class BackupHelper(
    val context: Context,
    val appId: String,

    protected val maxLocalBackupNumber: Int,
    val maxCloudBackupNumber: Int
) {
    /**
     * For backups built by createBackupObject, id is the MD5 of the database. data holds the raw
     * bytes and is nulled before the .meta file is written. url is the file path for a local
     * backup and the download address for a remote one, and isLocal picks the restore path.
     */
    data class Backup(
        val id: String,
        val comment: String?,
        val date: Date?,
        val data: ByteArray?,
        val url: String? = null,
        val isLocal: Boolean = false
    )

    /**
     * Record of the last cloud upload. With no stored preference, every field is null, so
     * databaseChecksum never equals a computed checksum and backupV1 goes on to upload.
     */
    data class BackupInfo(
        var application: String? = null,
        var databaseChecksum: String? = null,
        var backupId: String? = null,
        var version: Int = 1
    )

    /**
     * The list comes newest first. warning is non-null when the cloud request failed, and then the
     * list holds only local backups.
     */
    interface LastBackupsCallback {
        fun callback(backups: List<Backup>, warning: Throwable?)
    }

    /**
     * restore calls success after the database is replaced and onRestored has run, and error with
     * any exception thrown on the way. firstStart also calls error when there is nothing to
     * restore or the user declines.
     */
    interface RestoreCallback {
        fun error(e: Throwable)
        fun success()
    }

    /**
     * Built anew on each access, and the directory may not exist yet. That is why saveLocalBackup
     * calls mkdirs and localBackups copes with a null listFiles.
     */
    private val backupsDir: File
        get() = File(context.filesDir, "backups")

    /**
     * Returns the backup that stands for the current database, with true if a new upload was made
     * or false if an existing remote backup with the same checksum was reused. The work runs on a
     * new thread, so the blocking file I/O and execute() calls stay off the caller's thread.
     */
    suspend fun backupV1(
        database: File,
        comment: String?,
        force: Boolean
    ): Pair<Backup, Boolean> {
        return suspendCoroutine { continuation ->
            Thread {
                try {
                    // A missing file is reported as an error instead of producing an empty backup.
                    if (!database.exists()) {
                        throw RuntimeException("База данных пуста")
                    }
                    val checksum = getChecksumMD5(database)
                    // База не менялась с последней облачной копии
                    if (!force && getLastCloudBackupInfo(context).databaseChecksum == checksum) {
                        // Even when the stored checksum matches, the server is asked for a backup
                        // with that checksum. If none is found, a full backup is made anyway.
                        checkLastBackups(checksum, continuation, database, comment)
                    } else {
                        performBackup(database, comment, continuation)
                    }
                } catch (e: Throwable) {
                    // This catch handles the missing-file error and failures while hashing or
                    // reading the stored info. performBackup resumes the continuation itself when
                    // it fails.
                    continuation.resumeWithException(e)
                }
            }.start()
        }
    }

    /**
     * The local copy is written before the upload, so a failed upload still leaves a local backup.
     * The stored cloud info changes only after the server returns a body. Resumes cont once,
     * either with the server's Backup and true or with the exception.
     */
    open fun performBackup(
        database: File,
        comment: String?,
        cont: Continuation<Pair<Backup, Boolean>>
    ) {
        try {
            val backup = createBackupObject(database, comment)
            saveLocalBackup(backup)
            // The multipart request has a "meta" part holding the Backup as JSON and a "database"
            // part holding the raw bytes. execute() blocks, and a null body, as Retrofit gives for
            // a non-2xx response, becomes an IOException.
            val body = BackupApi.instance.service.createBackup(
                appId,
                MultipartBody.Part.createFormData(
                    "meta", null,
                    Serializer.GSON.toJson(backup).toRequestBody("application/json".toMediaTypeOrNull())
                ),
                MultipartBody.Part.createFormData(
                    "database",
                    "database",
                    backup.data?.toRequestBody()!!
                )
            ).execute().body() ?: throw IOException()
            val info = BackupInfo()
                .apply {
                    application = appId
                    // backup.id is the MD5 that createBackupObject computed, so the next backupV1
                    // can compare it with a fresh hash.
                    databaseChecksum = backup.id
                    backupId = body.id
                }
            saveLastCloudBackupInfo(context, info)
            cont.resume(Pair(body, true))
        } catch (e: Throwable) {
            cont.resumeWithException(e)
        }
    }

    /**
     * Asks the server for at most one backup that matches checksum. getLastRemoteBackups swallows
     * lookup errors, so a network failure leads to a full performBackup instead of an exception.
     */
    protected open fun checkLastBackups(
        checksum: String,
        cont: Continuation<Pair<Backup, Boolean>>,
        database: File,
        comment: String?
    ) {
        val backup = getLastRemoteBackups(checksum, 1).firstOrNull()
        if (backup != null) {
            cont.resume(Pair(backup, false))
        } else {
            performBackup(database, comment, cont)
        }
    }

    /**
     * Writes data to a new timestamp-named .db file and writes the Backup without its bytes as
     * JSON to a sibling .meta file. If data is null, the .db file is created empty. Returns a copy
     * marked local whose url is the .db path, and I/O errors are rethrown as RuntimeException.
     */
    open fun saveLocalBackup(backup: Backup): Backup {
        val file: File = newLocalBackupFile()
        // The directory must exist before the stream opens, otherwise FileOutputStream fails on
        // the very first backup.
        backupsDir.mkdirs()
        try {
            FileOutputStream(file).use { out -> backup.data?.let { out.write(it) } }
        } catch (e: IOException) {
            throw RuntimeException("Не удалось сохранить локальную резервную копию базы данных", e)
        }
        // For example, backups/123.db becomes backups/123.meta, which is the same name
        // loadBackupMeta derives.
        val metafile = file.absolutePath.removeSuffix(".db") + ".meta"
        try {
            FileOutputStream(metafile).use { out -> out.write(Serializer.GSON.toJson(backup.copy(data = null)).toByteArray()) }
        } catch (e: IOException) {
            throw RuntimeException("Не удалось сохранить информацию о локальной резервной копии базы данных", e)
        }
        return backup.copy(isLocal = true, url = file.absolutePath)
    }

    /**
     * Local backups are read on the calling thread before the cloud request is enqueued. Both the
     * success and the error path end in complete, which merges the local and remote lists.
     */
    fun getLastBackups(callback: LastBackupsCallback) {
        val backups = localBackups
        BackupApi.instance.service.getLastBackups(appId, checksum = null, limit = maxCloudBackupNumber)
            .enqueue(object : Callback<List<Backup>> {
                override fun onSuccess(body: List<Backup>?, response: Response<List<Backup>>) {
                    complete(body ?: emptyList(), null)
                }

                override fun onError(e: Throwable): Boolean {
                    complete(emptyList(), e)
                    return super.onError(e)
                }

                private fun complete(remote: List<Backup>, warning: Throwable?) {
                    // Backups with a null date sort last, because Kotlin's compareValues puts null
                    // below any value.
                    callback.callback((backups + remote).sortedByDescending { it.date }, warning)
                }
            })
    }

    /**
     * A blocking call meant for a background thread. Any exception or a null body gives an empty
     * list, so an empty result can also mean the request failed.
     */
    internal fun getLastRemoteBackups(checksum: String?, maxBackupNumber: Int): List<Backup> {
        try {
            val remoteBackups = BackupApi.instance.service.getLastBackups(appId, checksum = checksum, limit = maxBackupNumber)
                .execute().body()
            if (remoteBackups != null) {
                return remoteBackups
            }
        } catch (others: Exception) {}
        return listOf()
    }

    /**
     * Returns null when the .meta file is missing, so localBackups skips that .db file. The stored
     * url and isLocal are replaced with the real file path and the given flag.
     */
    internal open fun loadBackupMeta(file: File, isLocal: Boolean): Backup? {
        val metafile = file.absolutePath.removeSuffix(".db") + ".meta"
        if (File(metafile).exists()) try {
            FileInputStream(metafile).use { input ->
                val backup =
                    Serializer.GSON.fromJson(input.reader(), Backup::class.java)
                return backup.copy(isLocal = isLocal, url = file.absolutePath)
            }
        } catch (e: IOException) {
            throw RuntimeException("Не удалось загрузить информацию о локальной резервной копии базы данных", e)
        }
        return null
    }

    /**
     * Runs on dispatcher, so onRestored and callback run there too; firstStart passes
     * Dispatchers.Main. If onRestored throws, error is called instead of success.
     */
    fun restore(
        backup: Backup,
        database: File,
        callback: RestoreCallback,
        onRestored: (() -> Unit)?,
        dispatcher: CoroutineDispatcher
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                restoreBackup(backup, database)
                onRestored?.invoke()
                callback.success()
            } catch (e: Throwable) {
                callback.error(e)
            }
        }
    }

    /**
     * Suspends until a new thread finishes the copy, which keeps blocking I/O off the dispatcher
     * that restore uses.
     */
    private suspend fun restoreBackup(backup: Backup, database: File) {
        return suspendCoroutine { cont ->
            Thread {
                try {
                    if (backup.isLocal) {
                        restoreLocalBackup(backup, database)
                    } else {
                        restoreRemoteBackup(backup, database)
                    }
                    cont.resume(Unit)
                } catch (e: Throwable) {
                    cont.resumeWithException(e)
                }
            }.start()
        }
    }

    /**
     * outputStream() truncates the database file, and the local .db file at url is then copied
     * over it in place.
     */
    protected open fun restoreLocalBackup(backup: Backup, database: File) {
        try {
            FileInputStream(backup.url).use { input -> database.outputStream().use { input.copyTo(it) } }
        } catch (e: IOException) {
            throw RuntimeException("Не удалось восстановить локальную резервную копию базы данных", e)
        }
    }

    /**
     * Downloads to a .download file beside the database and only then renames it over the
     * database, so a failed download leaves the database as it was. An IOException is thrown if
     * renameTo returns false, and the temp file is deleted either way.
     */
    protected open fun restoreRemoteBackup(backup: Backup, database: File) {
        val url = backup.url ?: throw IOException("Не задан адрес резервной копии")
        val temp = File(database.absolutePath + ".download")
        try {
            URL(url).openStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
            if (!temp.renameTo(database)) {
                throw IOException("Не удалось восстановить резервную копию базы данных")
            }
        } finally {
            temp.delete()
        }
    }

    /**
     * Lists .db files newest first. newLocalBackupFile names them by epoch milliseconds, so the
     * reversed name comparison follows time order while the names have the same number of digits.
     * Files without a .meta are dropped before take, so at most maxLocalBackupNumber backups come
     * back, and a missing directory gives an empty list.
     */
    internal open val localBackups: List<Backup>
        get() = backupsDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".db") }
            ?.sortedWith(Comparator { lhs, rhs -> -lhs.name.compareTo(rhs.name) })
            ?.mapNotNull { file -> loadBackupMeta(file, true) }
            .orEmpty()
            .take(maxLocalBackupNumber)

    internal open fun newLocalBackupFile(): File {
        return File(backupsDir, "${Date().time}.db")
    }

    /**
     * Reads the whole file into memory and then hashes it again from disk. id is the lowercase hex
     * MD5, the comment is trimmed, and the date is the current time.
     */
    internal open fun createBackupObject(database: File, comment: String?): Backup {
        val data = database.readBytes()
        val id = getChecksumMD5(database)
        return Backup(
            id,
            comment?.trim(),
            Date(),
            data
        )
    }

    companion object {
        /**
         * Offers to restore the newest backup, local or cloud. It ends with callback.error when
         * the list is empty, first showing an alert only if the cloud check failed, or when the
         * user declines. Otherwise restore reports through callback on the main thread. If the
         * fragment manager has already saved its state, it returns without calling callback.
         */
        fun firstStart(
            context: Context,
            fragmentManager: FragmentManager,
            backupHelper: BackupHelper,
            databaseName: String,
            callback: RestoreCallback
        ) {
            backupHelper.getLastBackups(object : LastBackupsCallback {
                override fun callback(backups: List<Backup>, warning: Throwable?) {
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
                    // getLastBackups sorts newest first, so index 0 is the most recent backup.
                    val backup = backups[0]
                    val fragment = YesNoDialogFragment.newInstance(
                        "Восстановление",
                        "Восстановить резервную копию от " + FormatHelper.FORMAT_DATETIME.format(backup.date) + "?"
                    )
                    fragment.callback = object : DialogCallback {
                        override fun onDialogResult(fragment: Fragment, resultCode: Int, intent: Intent) {
                            if (resultCode != Activity.RESULT_OK) {
                                callback.error(Exception("Восстановление резервной копии отменено пользователем."))
                                return
                            }
                            // getDatabasePath turns the name into the app's database file, and
                            // restore overwrites that file.
                            val database = context.getDatabasePath(databaseName)
                            backupHelper.restore(backup, database, callback, null, Dispatchers.Main)
                        }
                    }
                    fragment.show(fragmentManager, null)
                }
            })
        }

        /**
         * Feeds the file to the digest in 8192-byte chunks and returns the 16-byte MD5 as 32
         * lowercase hex characters.
         */
        fun getChecksumMD5(file: File): String {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            // %02x keeps leading zeros and formats negative bytes as two digits, so 0x0a becomes
            // "0a" and -1 becomes "ff".
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Both getters read JSON from the "backup_helper" preferences and return a default
         * BackupInfo with null fields when the key is absent.
         */
        fun getLastCloudBackupInfo(context: Context): BackupInfo {
            val json = context.getSharedPreferences("backup_helper", Context.MODE_PRIVATE)
                .getString("last_cloud_backup_info", null)
            return json?.let { Serializer.GSON.fromJson<BackupInfo>(it, object : TypeToken<BackupInfo>() {}.type) }
                ?: BackupInfo()
        }

        fun getLastLocalBackupInfo(context: Context): BackupInfo {
            val json = context.getSharedPreferences("backup_helper", Context.MODE_PRIVATE)
                .getString("last_local_backup_info", null)
            return json?.let { Serializer.GSON.fromJson<BackupInfo>(it, object : TypeToken<BackupInfo>() {}.type) }
                ?: BackupInfo()
        }

        /**
         * apply() writes to disk asynchronously, but getLastCloudBackupInfo in the same process
         * sees the new value at once.
         */
        fun saveLastCloudBackupInfo(context: Context, info: BackupInfo) {
            context.getSharedPreferences("backup_helper", Context.MODE_PRIVATE).edit()
                .putString("last_cloud_backup_info", Serializer.GSON.toJson(info))
                .apply()
        }
    }
}
