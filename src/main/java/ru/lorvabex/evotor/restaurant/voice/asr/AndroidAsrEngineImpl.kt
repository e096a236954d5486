package ru.lorvabex.evotor.restaurant.voice.asr

/**
 * Upper bound on how many alternative final recognition hypotheses are kept per result.
 */
private const val MAX_FINAL_HYPOTHESES = 4
