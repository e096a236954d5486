/*
 * Grades how confident a menu search result is, from high through low to none.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

enum class MenuSearchConfidenceBand {
    HIGH,
    LOW,
    NONE
}
