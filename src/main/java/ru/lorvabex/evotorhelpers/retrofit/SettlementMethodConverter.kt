/*
 * Stores each SettlementMethod as a JSON object whose class key names the variant. Only
 * PartialSettlement adds a second key, amount. Every name that serialize writes is matched by
 * deserialize, so each listed variant survives a round trip. An unrecognised input falls back to
 * FullSettlement in both directions instead of failing.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ru.evotor.framework.receipt.position.SettlementMethod

/**
 * Конвертер для SettlementMethod.
 */
class SettlementMethodConverter : JsonDeserializer<SettlementMethod>, JsonSerializer<SettlementMethod> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SettlementMethod {
        // A primitive, an array, or an object without class is read as FullSettlement.
        if (!json.isJsonObject) {
            return SettlementMethod.FullSettlement()
        }
        val jsonObject = json.asJsonObject
        if (jsonObject["class"] == null) {
            return SettlementMethod.FullSettlement()
        }
        val clazz = jsonObject["class"].asString
        // Names are compared exactly and with case, so "fullPrepayment" falls through to the
        // FullSettlement default. PartialSettlement also needs amount:
        // {"class":"PartialSettlement","amount":150.5} gives an amount of 150.5.
        when (clazz) {
            "FullPrepayment" -> return SettlementMethod.FullPrepayment()
            "FullSettlement" -> return SettlementMethod.FullSettlement()
            "PartialPrepayment" -> return SettlementMethod.PartialPrepayment()
            "PartialSettlement" -> return SettlementMethod.PartialSettlement(jsonObject["amount"].asBigDecimal)
            "Lend" -> return SettlementMethod.Lend()
            "LoanPayment" -> return SettlementMethod.LoanPayment()
            "AdvancePayment" -> return SettlementMethod.AdvancePayment()
        }
        return SettlementMethod.FullSettlement()
    }

    override fun serialize(src: SettlementMethod?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        // A null method is written as JSON null rather than as an object.
        if (src == null) {
            return JsonNull.INSTANCE
        }

        val obj = JsonObject()

        // Any subclass not listed here is written as FullSettlement, so it comes back as
        // FullSettlement.
        when (src) {
            is SettlementMethod.FullPrepayment -> obj.add("class", JsonPrimitive("FullPrepayment"))
            is SettlementMethod.FullSettlement -> obj.add("class", JsonPrimitive("FullSettlement"))
            is SettlementMethod.PartialPrepayment -> obj.add("class", JsonPrimitive("PartialPrepayment"))
            is SettlementMethod.AdvancePayment -> obj.add("class", JsonPrimitive("AdvancePayment"))
            is SettlementMethod.PartialSettlement -> {
                obj.add("class", JsonPrimitive("PartialSettlement"))
                // amount is the only variant data that is kept, and deserialize reads it back with
                // asBigDecimal.
                obj.add("amount", JsonPrimitive(src.amount))
            }
            is SettlementMethod.Lend -> obj.add("class", JsonPrimitive("Lend"))
            is SettlementMethod.LoanPayment -> obj.add("class", JsonPrimitive("LoanPayment"))
            else ->  obj.add("class", JsonPrimitive("FullSettlement"))
        }

        return obj
    }
}
