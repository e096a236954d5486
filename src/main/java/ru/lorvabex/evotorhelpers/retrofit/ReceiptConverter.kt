/*
 * Converts a cash-register Receipt to and from a flat JSON object for Gson. serialize reads header
 * fields, totals, positions, document-level discounts and payments, and passes positions,
 * discounts and payments to the context so the adapters registered with it apply. deserialize
 * rebuilds a header and a single print receipt from the same keys. A round trip is not exact:
 * discounts from several print documents are merged into one map, and dates travel as whole
 * seconds.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Receipt
import ru.lorvabex.evotorhelpers.getPaymentsWithChanges
import ru.lorvabex.evotorhelpers.getTotal
import ru.lorvabex.evotorhelpers.getTotalWithoutDocumentDiscount
import ru.lorvabex.helpers.timeSeconds

/**
 * Конвертер для [Receipt].
 */
class ReceiptConverter : JsonSerializer<Receipt>, JsonDeserializer<Receipt> {
    override fun serialize(src: Receipt?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        if (src == null) {
            return JsonNull.INSTANCE
        }

        val obj = JsonObject()
        val parser = JsonParser()

        // Document discounts from every print document are flattened into one map, and associate
        // keeps the last value for a repeated key: if two print documents both list key A, with 5
        // and then 3, the output holds A: 3.
        with(obj) {
            // UUID
            addProperty("uuid", src.header.uuid)
            // Дата в сек
            addProperty("period", src.header.date?.timeSeconds)
            // Номер чека
            addProperty("number", src.header.number)
            // Скидка
            addProperty("discount", src.discount.toPlainString())
            // Сумма без учета скидок уровня документа
            addProperty("total", src.getTotalWithoutDocumentDiscount())
            // Сумма со всеми скидками
            addProperty("totalWithDiscount", src.getTotal().toPlainString())
            // Тип чека
            addProperty("type", src.header.type.name)
            // Сам extras
            if (src.header.extra != null) {
                // extra must hold JSON text. Parsing it embeds a nested object rather than a
                // quoted string, and deserialize turns it back into text with toString().
                add("extras", parser.parse(src.header.extra))
            }
            // Номер смены, если есть
            src.header.sessionNumber?.let { addProperty("sessionNumber", it) }
            // Чек из интернета
            addProperty("receiptFromInternet", src.header.receiptFromInternet)
            // Адрес совершения оплаты
            addProperty("paymentAddress", src.header.paymentAddress)
            // Место совершения оплаты
            addProperty("paymentPlace", src.header.paymentPlace)
            // Позиции
            add("positions", context?.serialize(src.positions))

            // Скидки уровня документа из всех печатных документов
            add("documentDiscount", context?.serialize(src.printDocuments.flatMap { it.discounts?.entries?.toList()
                    ?: emptyList() }.associate { it.key to it.value }))

            // Оплаты
            add("payments", context?.serialize(src.getPaymentsWithChanges()))
        }

        // With a null context, the positions, documentDiscount and payments entries hold JSON
        // null, because JsonObject.add stores null as JsonNull.
        return obj
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Receipt? {
        if (json == null) return null

        // uuid and type are read without null checks, so both must be present, and type must match
        // a Receipt.Type constant name or valueOf throws.
        if (json is JsonObject) {
            // UUID
            val uuid = json["uuid"].asString
            // UUID базового чека
            val baseUUID = json["baseReceiptUuid"]?.asString
            // Номер чека
            val number = json["number"]?.asString
            // Тип
            val type = json["type"].asString.let { Receipt.Type.valueOf(it) }
            // Дата
            val date = json["period"]?.asLong?.let { Date(it * 1000L) }
            // Сам extras
            val extras = json["extras"]?.toString()
            // Номер смены, если есть
            val sessionNumber = json["sessionNumber"]?.asLong
            // Чек из интернета
            val receiptFromInternet = json["receiptFromInternet"]?.asBoolean ?: false
            // Адрес совершения оплаты
            val paymentAddress = json["paymentAddress"]?.takeUnless { it.isJsonNull }?.asString
            // Место совершения оплаты
            val paymentPlace = json["paymentPlace"]?.takeUnless { it.isJsonNull }?.asString

            // The header is built from its arguments by position. period is read as seconds, so 60
            // becomes a Date of 60000 ms.
            val header = Receipt.Header(
                    uuid,
                    baseUUID,
                    number,
                    type,
                    date,
                    null,
                    null,
                    extras,
                    sessionNumber,
                    receiptFromInternet,
                    paymentAddress,
                    paymentPlace
            )

            // documentDiscount, the key serialize writes, takes priority. Otherwise a discount
            // string becomes a one-entry map, so "10.50" gives a single entry of 10.50. If neither
            // key is present, the context is null or the map is JSON null, the result is an empty
            // map.
            val discount: Map<String, BigDecimal> = when {
                json.has("documentDiscount") -> context?.deserialize<Map<String, BigDecimal>>(json["documentDiscount"], object : TypeToken<Map<String, BigDecimal>>() {}.type)
                json.get("discount")?.asString != null -> mapOf("" to BigDecimal(json.get("discount").asString))
                else -> null
            } ?: emptyMap()

            val positions = context?.deserialize<List<Position>>(json["positions"], object : TypeToken<List<Position>>() {}.type) ?: emptyList()

            // Only one print receipt is created, so a receipt serialized from several print
            // documents comes back with a single one.
            val printReceipts = listOf(Receipt.PrintReceipt(null, positions, emptyMap(), emptyMap(), discount))

            return Receipt(header, printReceipts)
        } else {
            // Arrays and primitives, such as a bare uuid string, are rejected.
            throw JsonParseException("Receipt должен быть объектом")
        }
    }
}
