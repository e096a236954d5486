/*
 * Reified Gson.fromJson that builds the TypeToken, so generic type arguments are kept.
 */
@file:JvmName("SerializerKt")

package ru.lorvabex.helpers.retrofit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T> Gson.fromJson(json: String) =
        this.fromJson<T>(json, object: TypeToken<T>(){}.type)
