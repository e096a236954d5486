/*
 * One candidate transcription; confidence defaults to null when omitted.
 */
package ru.lorvabex.evotor.restaurant.voice.model.recognition

data class AsrHypothesis(
    val text: String,
    val confidence: Float? = null
)
