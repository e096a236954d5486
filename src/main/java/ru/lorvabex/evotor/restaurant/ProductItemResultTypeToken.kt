/*
 * Gson type token for ProductItem.Product, used when decoding scan results.
 */
package ru.lorvabex.evotor.restaurant

import com.google.gson.reflect.TypeToken

import ru.evotor.framework.inventory.ProductItem

internal class ProductItemResultTypeToken : TypeToken<ProductItem.Product>()
