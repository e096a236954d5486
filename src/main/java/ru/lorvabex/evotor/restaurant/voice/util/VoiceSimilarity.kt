/*
 * Holds one shared Jaro-Winkler string similarity instance for reuse.
 */
package ru.lorvabex.evotor.restaurant.voice.util

import info.debatty.java.stringsimilarity.JaroWinkler

object VoiceSimilarity {
    val jaroWinkler = JaroWinkler()
}
