/*
 * Reports whether the running app is debuggable by testing the FLAG_DEBUGGABLE bit of its
 * application flags.
 */
@file:JvmName("PackageHelperKt")

package ru.lorvabex.helpers

import android.content.Context
import android.content.pm.ApplicationInfo

inline val Context.isAppInDebugMode: Boolean
    get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
