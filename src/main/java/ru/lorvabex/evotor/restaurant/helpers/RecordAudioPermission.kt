package ru.lorvabex.evotor.restaurant.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Whether the app may record audio (push-to-talk ordering and synonym dictation). */
fun hasRecordAudioPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Without a distinct JVM name, this extension and the plain function would clash, since both take
 * one Context.
 */
@JvmName("contextHasRecordAudioPermission")
fun Context.hasRecordAudioPermission(): Boolean = hasRecordAudioPermission(this)
