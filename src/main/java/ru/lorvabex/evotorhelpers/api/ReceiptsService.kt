/*
 * Wraps ReceiptApi lookups and, when the POS version is below EVOTOR_POS_8_15_1_1 or unknown,
 * recomputes measure codes of the returned positions from their measure names via ReceiptsHelper.
 * Both getReceipt overloads share this gate and pass the receipt to processReceipt.
 * getPositionsByBarcode applies normalizeMeasureCode directly.
 */
package ru.lorvabex.evotorhelpers.api

import android.content.Context

import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi
import ru.lorvabex.evotorhelpers.PackageHelper
import ru.lorvabex.evotorhelpers.ReceiptsHelper

object ReceiptsService {
    fun getReceipt(context: Context, uuid: String): Receipt? {
        // A missing receipt returns null before the version is looked up.
        val receipt =
            ReceiptApi.getReceipt(context, uuid) ?: return null
        val evotorPOSVersion = PackageHelper.getEvotorPOSVersion(context)
        return when (evotorPOSVersion == null || evotorPOSVersion < PackageHelper.EVOTOR_POS_8_15_1_1) {
            true -> receipt.processReceipt()
            false -> receipt
        }
    }

    fun getReceipt(context: Context, type: Receipt.Type): Receipt? {
        val receipt = ReceiptApi.getReceipt(context, type) ?: return null
        val evotorPOSVersion = PackageHelper.getEvotorPOSVersion(context)
        return when (evotorPOSVersion == null || evotorPOSVersion < PackageHelper.EVOTOR_POS_8_15_1_1) {
            true -> receipt.processReceipt()
            false -> receipt
        }
    }

    fun getPositionsByBarcode(context: Context, barcode: String): List<Position>
    {
        val evotorPOSVersion = PackageHelper.getEvotorPOSVersion(context)
        return when (evotorPOSVersion == null || evotorPOSVersion < PackageHelper.EVOTOR_POS_8_15_1_1) {
            // Unlike processReceipt, this rebuilds every position found by barcode, whatever its
            // current code.
            true -> ReceiptApi.getPositionsByBarcode(
                context,
                barcode
            ).map { it.normalizeMeasureCode() }
            false -> ReceiptApi.getPositionsByBarcode(context, barcode)
        }

    }

    private fun Receipt.processReceipt(): Receipt {
        // позиции с кодом единицы измерения 255 получают код, определённый по её названию
        return this.copy(
            printDocuments = this.printDocuments.map {
                it.copy(positions = it.positions.map { position ->
                    when (position.measure.code) {
                        255 -> position.normalizeMeasureCode()
                        else -> position
                    }
                })

            }
        )
    }

    private fun Position.normalizeMeasureCode(): Position {
        // Name and precision are kept; only the code is recomputed from the name.
        return Position.Builder.copyFrom(this).setMeasure(
            Measure(
                measure.name,
                measure.precision,
                ReceiptsHelper.measureNameToCode(measure.name)
            )
        ).build()
    }
}
