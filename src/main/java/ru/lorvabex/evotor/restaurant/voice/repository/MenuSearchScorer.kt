package ru.lorvabex.evotor.restaurant.voice.repository

/**
 * Ordering key for confidence bands: higher rank means stronger confidence, so comparisons sort
 * HIGH first.
 */
internal val MenuSearchConfidenceBand.rank: Int
    get() = when (this) {
        MenuSearchConfidenceBand.HIGH -> 3
        MenuSearchConfidenceBand.LOW -> 2
        MenuSearchConfidenceBand.NONE -> 1
    }
