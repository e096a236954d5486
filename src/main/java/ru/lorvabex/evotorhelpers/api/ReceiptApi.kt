package ru.lorvabex.evotorhelpers.api

import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.math.BigDecimal
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Receipt
import ru.lorvabex.evotorhelpers.ReceiptsHelper

/**
 * Reads receipts straight from the terminal's receipt provider, for EvotorPOS older than 6.24,
 * whose SDK has no ReceiptApi. The provider keeps headers and positions only, so the receipt
 * comes back as one printed document without payments.
 */
object ReceiptApi {

    private val RECEIPTS_URI = Uri.parse("content://ru.evotor.evotorpos.v2.receipt/receipts")

    /**
     * The receipt of this type now open on the terminal: the latest one not yet printed (no number).
     */
    @JvmStatic
    fun getReceipt(context: Context, receiptType: Receipt.Type): Receipt? =
        getReceipt(context, "TYPE = ? AND NUMBER IS NULL", arrayOf(receiptType.name))

    @JvmStatic
    fun getReceipt(context: Context, receiptUuid: String): Receipt? =
        getReceipt(context, "UUID = ?", arrayOf(receiptUuid))

    private fun getReceipt(context: Context, selection: String, selectionArgs: Array<String>): Receipt? {
        // Rows are sorted by DATE DESC and only the first header is kept, so among several matches
        // the newest wins. A null cursor or no match gives null.
        val header = context.contentResolver.query(RECEIPTS_URI, null, selection, selectionArgs, "DATE DESC")
            ?.use { ReceiptsHelper.createReceiptHeader(it).firstOrNull() }
            ?: return null
        // Positions come from the "<uuid>/positions" sub-path. A null cursor gives an empty list.
        val positions = context.contentResolver
            .query(Uri.withAppendedPath(RECEIPTS_URI, "${header.uuid}/positions"), null, null, null, null)
            ?.use { cursor -> generateSequence { if (cursor.moveToNext()) readPosition(cursor) else null }.toList() }
            .orEmpty()
        // One print document with empty maps, because the provider holds no payments.
        return Receipt(header, listOf(Receipt.PrintReceipt(null, positions, emptyMap(), emptyMap(), emptyMap())))
    }

    /**
     * Columns the provider lacks take their defaults: a piece measure, and the price as the
     * discounted price.
     */
    private fun readPosition(cursor: Cursor): Position {
        // A missing column (index -1) and an SQL NULL both read as null.
        fun string(column: String) = cursor.getColumnIndex(column).takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getString(it) }
        // A missing measure becomes a piece measure with precision 0.
        val measureName = string("MEASURE_NAME") ?: "шт"
        // A missing price reads as 0. BigDecimal keeps the string's scale, so "12.50" stays 12.50,
        // and a non-numeric string throws.
        val price = BigDecimal(string("PRICE") ?: "0")
        // A position without a UUID throws, and that fails the whole receipt read.
        return Position.Builder.newInstance(
            string("UUID") ?: throw IllegalStateException("Позиция чека без UUID"),
            string("PRODUCT_UUID"),
            string("NAME") ?: "",
            Measure(measureName, string("MEASURE_PRECISION")?.toInt() ?: 0, ReceiptsHelper.measureNameToCode(measureName)),
            price,
            BigDecimal(string("QUANTITY") ?: "0")
        )
            .setPriceWithDiscountPosition(string("PRICE_WITH_DISCOUNT_POSITION")?.let { BigDecimal(it) } ?: price)
            .build()
    }
}
