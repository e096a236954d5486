package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.lorvabex.evotor.restaurant.data.Order

/**
 * Gives Gson the full runtime Type of Order for deserialization.
 */
internal class OrderTypeToken : TypeToken<Order>()
