/*
 * Finished recognition segment with text, optional timing, and alternative hypotheses defaulting
 * empty.
 */
package ru.lorvabex.evotor.restaurant.voice.model.recognition

data class AsrFinalSegment(
    val id: Long,
    val text: String,
    val startMs: Long?,
    val endMs: Long?,
    val hypotheses: List<AsrHypothesis> = emptyList()
)
