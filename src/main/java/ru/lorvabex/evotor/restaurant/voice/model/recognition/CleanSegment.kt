/*
 * Single-field wrapper holding segment text as a distinct type.
 */
package ru.lorvabex.evotor.restaurant.voice.model.recognition

data class CleanSegment(
    val text: String
)
