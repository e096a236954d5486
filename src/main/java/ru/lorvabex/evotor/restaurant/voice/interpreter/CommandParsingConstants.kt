/*
 * Holds the shared fuzzy command threshold and the whitespace-bounded "на" pattern that splits
 * replace commands.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

internal object CommandParsingConstants {
    const val COMMAND_FUZZY_THRESHOLD = 0.88

    val REPLACE_SPLIT_PATTERN =
        Regex("""\s+на\s+""")
}
