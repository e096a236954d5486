/*
 * Holds the full generic type Table so Gson can deserialize into it.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.lorvabex.evotor.restaurant.data.Table

internal class TableTypeToken : TypeToken<Table>()
