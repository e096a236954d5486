/*
 * Contract for turning a cleaned speech segment into intents. recognize yields one intent, and the
 * default recognizeAll wraps that intent as a single clause carrying the segment's whole text.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.recognition.CleanSegment

interface CommandInterpreter {
    fun recognize(segment: CleanSegment): VoiceCommandIntent

    fun recognizeAll(segment: CleanSegment): List<InterpretedClause> {
        return listOf(
            InterpretedClause(
                clauseText = segment.text,
                intent = recognize(segment)
            )
        )
    }
}
