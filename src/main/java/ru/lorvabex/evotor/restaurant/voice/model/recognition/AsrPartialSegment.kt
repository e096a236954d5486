/*
 * In-progress segment text; observedMs is required while startMs may be null.
 */
package ru.lorvabex.evotor.restaurant.voice.model.recognition

data class AsrPartialSegment(
    val id: Long,
    val text: String,
    val startMs: Long?,
    val observedMs: Long
)
