/*
 * Gson type token for ProductItem.Product, used to decode product JSON.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.evotor.framework.inventory.ProductItem

internal class ProductItemTypeToken : TypeToken<ProductItem.Product>()
