package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent

/**
 * Used when a clause names something but its quantity cannot be accepted; the reason tells callers
 * why.
 */
internal fun invalidQuantityIntent(rawText: String): VoiceCommandIntent.Unknown =
    VoiceCommandIntent.Unknown(
        rawText = rawText,
        reason = NotFoundReason.INVALID_QUANTITY
    )

/**
 * As with the add helpers, the clause text and the intent's rawText are the same string.
 */
internal fun invalidQuantityClause(clauseText: String): InterpretedClause {
    return InterpretedClause(
        text = clauseText,
        intent = invalidQuantityIntent(clauseText)
    )
}
