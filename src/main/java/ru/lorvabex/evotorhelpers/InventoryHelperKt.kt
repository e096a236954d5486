/*
 * Extension functions on inventory items that delegate to InventoryHelper, InventoryApi and
 * Position.Builder, where a null group receiver stands for the catalogue root.
 */
@file:JvmName("InventoryHelperKt")

package ru.lorvabex.evotorhelpers

import android.content.Context
import java.math.BigDecimal
import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductQuery
import ru.evotor.framework.receipt.Position
import ru.evotor.query.Executor

fun ProductItem.ProductGroup?.getChilds(context: Context, filter: Executor<ProductQuery, ProductQuery.SortOrder, ProductItem>? = null) = InventoryHelper.getChilds(context, this?.uuid, filter)

fun ProductItem.ProductGroup?.getProducts(context: Context, filter: Executor<ProductQuery, ProductQuery.SortOrder, ProductItem>? = null) = InventoryHelper.getProducts(context, this?.uuid, filter)

/**
 * Returns null when the product has no barcodes.
 */
fun ProductItem.Product.getAnyBarcode(context: Context) = InventoryApi.getAllBarcodesForProduct(context, this.uuid).firstOrNull()

fun ProductItem.Product.toPosition(quantity: BigDecimal): Position = Position.Builder.newInstance(this, quantity).build()

/**
 * Flattens a subtree into its products depth-first. A Product yields itself, while a group or null
 * recurses through getChilds with the same filter at every level, so a group the filter rejects is
 * never descended into.
 */
fun ProductItem?.getChildProducts(context: Context, filter: Executor<ProductQuery, ProductQuery.SortOrder, ProductItem>? = null): List<ProductItem.Product> = when (this) {
    is ProductItem.Product -> listOf(this)
    is ProductItem.ProductGroup?, null -> (this as ProductItem.ProductGroup?).getChilds(context, filter).flatMap { it.getChildProducts(context, filter) }
    else -> emptyList()
}
