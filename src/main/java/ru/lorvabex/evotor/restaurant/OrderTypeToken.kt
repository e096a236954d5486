/*
 * Holds the full generic type Order so Gson can deserialize into it.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.lorvabex.evotor.restaurant.data.Order

internal class OrderTypeToken : TypeToken<Order>()
