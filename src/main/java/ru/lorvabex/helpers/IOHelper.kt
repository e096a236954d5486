/*
 * Gathers storage locations for display and offers small file helpers that block the calling
 * thread. getStorageList puts the primary external storage first when it is mounted. It then adds
 * removable volumes parsed from /proc/mounts, numbering removable entries in order so that
 * StorageInfo can label them. The other functions read a file or stream into one string, or copy
 * one file to another.
 */
package ru.lorvabex.helpers

import android.os.Environment
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.StringTokenizer

object IOHelper {

    /**
     * Holds one storage location. number is the card's position among removable entries, or -1 for
     * non-removable storage from getStorageList.
     */
    class StorageInfo(val path: String, val readonly: Boolean, val removable: Boolean, val number: Int) {
        /**
         * Builds the label from removable and number. Non-removable storage gets the built-in
         * memory label, and a removable card numbered 2 or higher gets its number appended. A
         * read-only volume gets a suffix, so removable, number 2 and readonly give "Карта памяти
         * №2 (Read only)".
         */
        val displayName: String
            get() {
                val res = StringBuilder()
                if (!removable) {
                    res.append("Встроенная память")
                } else if (number > 1) {
                    res.append("Карта памяти №$number")
                } else {
                    res.append("Карта памяти")
                }

                if (readonly) {
                    res.append(" (Read only)")
                }

                return res.toString()
            }

        override fun toString(): String {
            return displayName
        }
    }

    fun getStorageList(): List<StorageInfo> {
        val list = ArrayList<StorageInfo>()
        val externalStorage = Environment.getExternalStorageDirectory()
        val removable = Environment.isExternalStorageRemovable()
        val path = externalStorage.path

        // Both read-write and read-only mounts count as available. Any other state leaves the
        // primary storage out of the list.
        val externalStorageAvailable = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY
        // True only for a read-only mount; it is passed as the readonly flag below.
        val externalStorageReadOnly = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY

        // Holds mount points already in the list. It is checked before the flags are parsed, so a
        // mount point listed twice, or equal to the primary path, is added once.
        val dups = HashSet<String>()

        // Next number for a removable entry. If the primary storage is removable it takes 1 and
        // the first parsed card gets 2. Otherwise the first parsed card gets 1 and shows no
        // number.
        var cardIndex: Int = 1
        if (externalStorageAvailable) {
            dups.add(path)
            // The list is still empty here, so the primary storage ends up first.
            list.add(0, StorageInfo(path, externalStorageReadOnly, removable, if (removable) cardIndex else -1))
            if (removable) {
                cardIndex++
            }
        }

        // проходим по списку mounts и фильтруем там где есть vfat и /mnt
        var bufReader: BufferedReader? = null
        try {
            bufReader = BufferedReader(FileReader("/proc/mounts"))
            var line: String?
            while (bufReader.readLine().also { line = it } != null) {
                if (line!!.contains("vfat") || line!!.contains("/mnt")) {
                    // Fields in a /proc/mounts line are space-separated: device, mount point,
                    // filesystem type, then options.
                    val tokens = StringTokenizer(line, " ")
                    tokens.nextToken() //device
                    val mountPoint = tokens.nextToken() //mount point
                    if (dups.contains(mountPoint)) {
                        continue
                    }
                    tokens.nextToken() //file system
                    val flags = tokens.nextToken() //flags
                    // The options field is comma-separated. Only an exact "ro" entry marks the
                    // volume read-only, so options such as "errors=remount-ro" do not.
                    val flagsSplit = flags.split(",").toTypedArray()
                    var readonly = false
                    for (flag in flagsSplit) {
                        if (flag == "ro") {
                            readonly = true
                            break
                        }
                    }
                    // Only volumes mounted from /dev/block/vold count as cards. Secure, asec and
                    // obb areas, device-mapper volumes and tmpfs lines are dropped.
                    if (
                            line!!.contains("/dev/block/vold") &&
                            !line!!.contains("/mnt/secure") &&
                            !line!!.contains("/mnt/asec") &&
                            !line!!.contains("/mnt/obb") &&
                            !line!!.contains("/dev/mapper") &&
                            !line!!.contains("tmpfs")
                    ) {
                        dups.add(mountPoint)
                        // Entries parsed from /proc/mounts are always recorded as removable and
                        // take the next card number.
                        list.add(StorageInfo(mountPoint, readonly, true, cardIndex++))
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            // If /proc/mounts is missing or unreadable, the error is logged and the entries
            // gathered so far are returned; this may be only the primary storage.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // A failure while closing is ignored and does not change the returned list.
            if (bufReader != null) try {
                bufReader.close()
            } catch (e: IOException) {
            }
        }
        return list
    }

    /**
     * Reads text in the platform default charset and appends each line without its terminator, so
     * "a\nb\n" becomes "ab". Closing the reader also closes the file stream.
     */
    fun readAllLines(file: File): String {
        val reader: BufferedReader? = BufferedReader(InputStreamReader(FileInputStream(file)))
        try {
            val builder = StringBuilder()
            do {
                val line: String? = reader?.readLine()
                if (line != null) {
                    builder.append(line)
                }
            } while (line != null)
            return builder.toString()
        } finally {
            reader?.close()
        }
    }

    /**
     * Joins lines the same way as the File overload. The given stream is closed when reading ends,
     * so callers cannot reuse it.
     */
    fun readAllLines(stream: InputStream): String {
        val reader: BufferedReader? = BufferedReader(InputStreamReader(stream))
        try {
            val builder = StringBuilder()
            do {
                val line: String? = reader?.readLine()
                if (line != null) {
                    builder.append(line)
                }
            } while (line != null)
            return builder.toString()
        } finally {
            reader?.close()
        }
    }

    /**
     * Copies in 1 KB chunks until read signals end of stream. dst is created or truncated first,
     * and both streams are closed after the loop finishes.
     */
    fun copy(src: File, dst: File) {
        val ins: InputStream = FileInputStream(src)
        val out: OutputStream = FileOutputStream(dst)

        // Transfer bytes from in to out
        val buf = ByteArray(1024)
        var len: Int
        while (ins.read(buf).also { len = it } > 0) {
            out.write(buf, 0, len)
        }
        ins.close()
        out.close()
    }
}
