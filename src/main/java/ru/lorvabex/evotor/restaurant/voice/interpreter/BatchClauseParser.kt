package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

/**
 * heardPosition carries the matched menu item's name, not the words heard; rawText keeps the
 * spoken clause.
 */
internal fun addItemIntent(
    rawText: String,
    item: MenuItem,
    quantity: Int,
    matchScore: Float
): VoiceCommandIntent.AddItem = VoiceCommandIntent.AddItem(
    rawText = rawText,
    heardPosition = item.name,
    quantity = quantity,
    matchedItem = item,
    matchScore = matchScore
)

/**
 * The clause text doubles as the intent's rawText, so both always hold the same string.
 */
internal fun addItemClause(
    clauseText: String,
    item: MenuItem,
    quantity: Int,
    matchScore: Float
): InterpretedClause {
    return InterpretedClause(
        text = clauseText,
        intent = addItemIntent(
            rawText = clauseText,
            item = item,
            quantity = quantity,
            matchScore = matchScore
        )
    )
}
