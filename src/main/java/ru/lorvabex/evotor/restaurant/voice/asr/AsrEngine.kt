/*
 * Declares the speech engine contract: start and end a session, and observe partial text, final
 * segments and control events as flows.
 */
package ru.lorvabex.evotor.restaurant.voice.asr

import kotlinx.coroutines.flow.Flow
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrControlEvent
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrFinalSegment
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrPartialSegment

interface AsrEngine {
    val partialSegments: Flow<AsrPartialSegment>
    val finalSegments: Flow<AsrFinalSegment>
    val controlEvents: Flow<AsrControlEvent>
    fun startSession()
    fun endSession(immediate: Boolean = false): Boolean
}
