/*
 * Fetches a product by uuid and, when the POS version is below EVOTOR_POS_8_15_1_1 or cannot be
 * read, passes it through sanitize. sanitize rewrites a product's measure code 255 to the code
 * ReceiptsHelper derives from the measure name. Newer versions get the product exactly as
 * InventoryApi returns it. The list form of sanitize applies the same rewrite to every element
 * with no version check. copy rebuilds a Product so that sanitize can change only its measure.
 */
package ru.lorvabex.evotorhelpers.api

import android.content.Context

import java.math.BigDecimal

import ru.evotor.framework.inventory.InventoryApi
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductType
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.TaxNumber
import ru.lorvabex.evotorhelpers.PackageHelper
import ru.lorvabex.evotorhelpers.ReceiptsHelper

object InventoryService {
    fun getProductByUuid(context: Context, uuid: String): ProductItem? {
        val evotorPOSVersion = PackageHelper.getEvotorPOSVersion(context)
        // A null version is treated as old, so the rewrite is applied whenever the version is
        // unknown.
        return when (evotorPOSVersion == null || evotorPOSVersion < PackageHelper.EVOTOR_POS_8_15_1_1) {
            true -> InventoryApi.getProductByUuid(
                context,
                uuid
            )?.sanitize()
            false ->  {
                InventoryApi.getProductByUuid(context, uuid)
            }
        }
    }
}

private fun ProductItem.sanitize(): ProductItem {
    // код единицы измерения 255 заменяется кодом, определённым по её названию
    return when (this) {
        is ProductItem.Product -> {
            // Only Product items with code 255 are rebuilt; other codes and other item kinds are
            // returned as they are.
            when (measure.code) {
                255 -> copy(
                    measure = Measure(
                        measure.name,
                        measure.precision,
                        ReceiptsHelper.measureNameToCode(measure.name)
                    )
                )
                else -> this
            }
        }
        else -> this
    }
}

/**
 * Nulls are dropped before sanitizing, so the result can be shorter than the input list.
 */
fun List<ProductItem?>.sanitize(): List<ProductItem> =
    this.mapNotNull { it?.sanitize() }

/**
 * Every parameter defaults to the current value. isAgeLimited has no parameter and is always
 * carried over from this.
 */
private fun ProductItem.Product.copy(
    uuid: String? = this.uuid,
    parentUuid: String? = this.parentUuid,
    code: String? = this.code,
    name: String? = this.name,
    taxNumber: TaxNumber? = this.taxNumber,
    type: ProductType? = this.type,
    price: BigDecimal? = this.price,
    costPrice: BigDecimal? = this.costPrice,
    quantity: BigDecimal? = this.quantity,
    description: String? = this.description,
    measure: Measure? = this.measure,
    alcoholByVolume: BigDecimal? = this.alcoholByVolume,
    alcoholProductKindCode: Long? = this.alcoholProductKindCode,
    tareVolume: BigDecimal? = this.tareVolume,
    classificationCode: String? = this.classificationCode,
    allowPartialRealization: ProductItem.AllowPartialRealization? = this.allowPartialRealization,
    isExcisable: Boolean? = this.isExcisable,
): ProductItem.Product = ProductItem.Product(
    uuid,
    parentUuid,
    code,
    name,
    taxNumber,
    type,
    price,
    costPrice,
    quantity,
    description,
    measure,
    alcoholByVolume,
    alcoholProductKindCode,
    tareVolume,
    classificationCode,
    allowPartialRealization,
    isExcisable,
    isAgeLimited
)
