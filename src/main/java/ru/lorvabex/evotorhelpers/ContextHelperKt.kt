/*
 * Resolves a theme attribute to a color int, whether the attribute points to a color resource or
 * holds the color value itself.
 */
@file:JvmName("ContextHelperKt")

package ru.lorvabex.evotorhelpers

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

fun Context.getColorResCompat(@AttrRes id: Int): Int {
    val resolvedAttr = TypedValue()
    // Passing true follows references to the final value, so resourceId is non-zero only when that
    // value comes from a resource.
    theme.resolveAttribute(id, resolvedAttr, true)
    // Атрибут без ссылки на ресурс уже содержит сам цвет
    val colorRes = if(resolvedAttr.resourceId != 0) resolvedAttr.resourceId else return resolvedAttr.data
    return ContextCompat.getColor(this, colorRes)
}
