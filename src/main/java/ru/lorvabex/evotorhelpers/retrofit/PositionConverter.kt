/*
 * Lets Position travel as JSON with its measure flattened into measureName and measurePrecision,
 * and accepts payloads that carry only those fields plus an optional priceWithDiscount. Both
 * directions go through PseudoPosition, a Position subclass that adds the flat fields.
 * Deserialization builds a new Position only when the measure object is absent.
 */
package ru.lorvabex.evotorhelpers.retrofit

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.math.BigDecimal
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.ReceiptsHelper

/**
 * Сначала объект десериализуется как [PseudoPosition]. Если измерение задано, он возвращается как [Position].
 * Иначе измерение собирается из measureName и measurePrecision (точность по умолчанию 3).
 */
internal class PositionConverter : JsonDeserializer<Position>, JsonSerializer<Position> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Position {
        val pseudoPosition = context.deserialize<PseudoPosition>(json, PseudoPosition::class.java)
        // When a measure is present, the PseudoPosition is returned as it is, so priceWithDiscount
        // from the payload is not applied in this case.
        if (pseudoPosition.measure != null) return pseudoPosition
        // Example: a measureName with no measurePrecision gives a Measure with that name,
        // precision 3 and the code from ReceiptsHelper.measureNameToCode. A missing name becomes
        // an empty string for both the name and the code lookup.
        val position = Position.Builder.copyFrom(pseudoPosition)
                .setMeasure(
                        Measure(
                                pseudoPosition._measureName ?: "",
                                pseudoPosition._measurePrecision ?: 3,
                                ReceiptsHelper.measureNameToCode(pseudoPosition._measureName ?: "")
                        )
                )
        if (pseudoPosition._priceWithDiscount != null) {
            position.setPriceWithDiscountPosition(pseudoPosition._priceWithDiscount)
        }

        return position.build()
    }

    override fun serialize(src: Position, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return context.serialize(PseudoPosition(src, src.measure.name, src.measure.precision))
    }

    internal class PseudoPosition(
            position: Position,
            @SerializedName("measureName") val _measureName: String?,
            @SerializedName("measurePrecision") val _measurePrecision: Int?,
            @SerializedName("priceWithDiscount") val _priceWithDiscount: BigDecimal? = null
    ) : Position(position)

}
