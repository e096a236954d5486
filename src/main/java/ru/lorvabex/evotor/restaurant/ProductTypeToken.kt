/*
 * Holds the nested type ProductItem.Product so Gson can deserialize into it.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.evotor.framework.inventory.ProductItem

internal class ProductTypeToken : TypeToken<ProductItem.Product>()
