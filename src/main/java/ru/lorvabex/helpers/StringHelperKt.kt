@file:JvmName("StringHelperKt")

package ru.lorvabex.helpers

import android.os.Bundle
import java.security.MessageDigest

/** MD5 of the UTF-8 bytes, as 32 lowercase hex digits. */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Replaces every occurrence of oldValue; inserted text is not searched again.
 */
fun StringBuilder.replace(oldValue: String, newValue: String): StringBuilder {
    var index = indexOf(oldValue)
    while (index >= 0) {
        replace(index, index + oldValue.length, newValue)
        // The search resumes after the inserted text, so "a" to "aa" in "aXa" gives "aaXaa" and
        // ends.
        index = indexOf(oldValue, index + newValue.length)
    }
    return this
}

/** One "key : value" line per entry, as LogHelper shows bundles. */
fun Bundle.toStringEx(): String? = LogHelper.toString(this)
