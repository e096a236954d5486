/*
 * Holds fixed lists of voice-command marker strings and turns them into MarkerPhrase values, each
 * pairing the raw text with its TextNormalizer tokens. Some lists keep their written order and
 * others are sorted longest text first. commandMarkerPatterns merges six of the phrase lists, tags
 * each phrase with an UtteranceSpanRole and sorts them so the most specific come first. Everything
 * is computed once when the object initializes, in declaration order, so a derived val must stay
 * below the vals it reads.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

internal object VoiceCommandLexicon {
    val clearOrderMarkers = listOf(
        "\u043e\u0447\u0438\u0441\u0442",
        "\u0441\u0431\u0440\u043e\u0441",
        "\u043d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437",
        "\u043d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u043d\u043e\u0432\u043e",
        "\u043d\u0430\u0447\u0430\u0442\u044c \u0441\u043d\u0430\u0447\u0430\u043b\u0430",
        "\u0443\u0434\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437",
        "\u043e\u0442\u043c\u0435\u043d\u0438 \u0437\u0430\u043a\u0430\u0437",
        "\u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437"
    )

    /**
     * Keeps clearOrderMarkers in written order; only commandMarkerPatterns reorders these phrases.
     */
    val clearOrderMarkerPhrases = markerPhrases(clearOrderMarkers)

    val removeLastMarkers = listOf(
        "\u0443\u0431\u0435\u0440",
        "\u0443\u0434\u0430\u043b",
        "\u043e\u0442\u043c\u0435\u043d"
    )

    val removeLastMarkerPhrases = markerPhrases(removeLastMarkers)

    /**
     * Kept as a raw set with no tokenized form. Its one entry is the same string as the fourth
     * entry of removeSpecificMarkers.
     */
    val removeLastExactCommands = setOf(
        "\u043e\u0442\u043c\u0435\u043d\u0438"
    )

    val removeSpecificMarkers = listOf(
        "\u0443\u0431\u0435\u0440\u0438",
        "\u0443\u0434\u0430\u043b\u0438",
        "\u0443\u0434\u0430\u043b\u0438\u0442\u044c",
        "\u043e\u0442\u043c\u0435\u043d\u0438",
        "\u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c"
    )

    /**
     * Sorted by descending character count, not token count. The sort is stable, so equal-length
     * markers keep their list order.
     */
    val removeSpecificMarkerPhrasesByLength = markerPhrasesByLength(removeSpecificMarkers)

    val replaceMarkers = listOf(
        "\u0437\u0430\u043c\u0435\u043d\u0438",
        "\u0437\u0430\u043c\u0435\u043d\u0438\u0442\u044c",
        "\u043f\u043e\u043c\u0435\u043d\u044f\u0439",
        "\u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c"
    )

    /**
     * Built twice from one list: here in written order, and on the next line longest first.
     */
    val replaceMarkerPhrases = markerPhrases(replaceMarkers)

    val replaceMarkerPhrasesByLength = markerPhrasesByLength(replaceMarkers)

    /**
     * The third entry is the same string as the first entry of similarityMarkers. Only this list
     * feeds commandMarkerPatterns, so that shared phrase is tagged only as a duplicate command.
     */
    val duplicateMarkers = listOf(
        "\u0435\u0449\u0451 \u0442\u0430\u043a\u043e\u0439",
        "\u0435\u0449\u0435 \u0442\u0430\u043a\u043e\u0439",
        "\u0442\u0430\u043a\u043e\u0439 \u0436\u0435",
        "\u043f\u043e\u0432\u0442\u043e\u0440\u0438",
        "\u0434\u0443\u0431\u043b\u0438\u0440"
    )

    val duplicateMarkerPhrases = markerPhrases(duplicateMarkers)

    val similarityMarkers = listOf(
        "\u0442\u0430\u043a\u043e\u0439 \u0436\u0435",
        "\u0442\u0430\u043a\u0430\u044f \u0436\u0435",
        "\u0442\u0430\u043a\u043e\u0435 \u0436\u0435",
        "\u0442\u0430\u043a\u0438\u0445 \u0436\u0435",
        "\u0442\u043e\u0442 \u0436\u0435",
        "\u0442\u0430 \u0436\u0435"
    )

    val similarityMarkerPhrases = markerPhrases(similarityMarkers)

    val lastReferenceMarkers = listOf(
        "\u043f\u043e\u0441\u043b\u0435\u0434",
        "\u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449"
    )

    val lastReferenceMarkerPhrases = markerPhrases(lastReferenceMarkers)

    val completeOrderMarkers = listOf(
        "\u0437\u0430\u0432\u0435\u0440\u0448",
        "\u0437\u0430\u043a\u043e\u043d\u0447",
        "\u0433\u043e\u0442\u043e\u0432\u043e",
        "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434",
        "\u043e\u0444\u043e\u0440\u043c\u0438 \u0437\u0430\u043a\u0430\u0437",
        "\u043e\u0444\u043e\u0440\u043c\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437",
        "\u043e\u0444\u043e\u0440\u043c\u0438",
        "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u044e",
        "\u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0434\u043e\u0431\u0430\u0432",
        "\u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0438\u0447\u0435\u0433\u043e",
    )

    val completeOrderMarkerPhrases = markerPhrases(completeOrderMarkers)

    val addLeadingMarkers = listOf(
        "\u044f \u0445\u043e\u0447\u0443 \u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c",
        "\u0445\u043e\u0447\u0443 \u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c",
        "\u043c\u043e\u0436\u043d\u043e \u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c",
        "\u0434\u043e\u0431\u0430\u0432\u044c",
        "\u0434\u043e\u0431\u0430\u0432\u044c\u0442\u0435",
        "\u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c",
        "\u0434\u0430\u0439",
        "\u0434\u0430\u0439\u0442\u0435",
        "\u0437\u0430\u043a\u0430\u0436\u0438",
        "\u0437\u0430\u043a\u0430\u0436\u0438\u0442\u0435",
        "\u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c",
        "\u043f\u043e\u0441\u0442\u0430\u0432\u044c",
        "\u043f\u043e\u0441\u0442\u0430\u0432\u044c\u0442\u0435",
        "\u043f\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c",
        "\u0435\u0449\u0451",
        "\u0435\u0449\u0435"
    )

    val addLeadingMarkerPhrases = markerPhrases(addLeadingMarkers)

    val addLeadingMarkerPhrasesByLength = markerPhrasesByLength(addLeadingMarkers)

    /**
     * Collects the one-token add markers plus two extra tokens; toSet drops repeats. Both extra
     * tokens also appear in fillerWords. This val reads addLeadingMarkerPhrasesByLength during
     * initialization, so it must stay declared below it.
     */
    val addBatchFunctionTokens = addLeadingMarkerPhrasesByLength
        .filter { marker -> marker.tokens.size == 1 }
        .map { marker -> marker.tokens.single() }
        .toSet() + setOf(
        "\u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430",
        "\u043d\u0443"
    )

    val fillerWords = listOf(
        "\u043d\u0443",
        "\u044d\u044d\u044d",
        "\u0442\u0438\u043f\u0430",
        "\u043a\u043e\u0440\u043e\u0447\u0435",
        "\u0437\u043d\u0430\u0447\u0438\u0442",
        "\u0441\u043b\u0443\u0448\u0430\u0439",
        "\u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430",
        "\u044d\u043c",
        "\u0430-\u0430-\u0430"
    )

    /**
     * Despite its name, this holds MarkerPhrase values sorted by text length, like the other
     * ByLength lists.
     */
    val fillerMarkerPhrases = markerPhrasesByLength(fillerWords)

    val delimiterMarkers = listOf(
        "\u0438",
        "\u0430 \u0442\u0430\u043a\u0436\u0435",
        "\u043f\u043b\u044e\u0441",
        "\u0437\u0430\u0442\u0435\u043c",
        "\u043f\u043e\u0442\u043e\u043c"
    )

    /**
     * Sorted longest first, so a multi-word delimiter comes before the single short one.
     */
    val delimiterMarkerPhrases = markerPhrasesByLength(delimiterMarkers)

    // Most specific patterns first: more tokens, then longer text.
    val commandMarkerPatterns = buildList {
        // The final sort is stable, so patterns tied on token count and text length keep this
        // insertion order: clear, complete, duplicate, replace, remove, add. The remove-last,
        // similarity, last-reference, filler and delimiter lists are not included.
        clearOrderMarkerPhrases.mapTo(this) { marker ->
            CommandMarkerPattern(UtteranceSpanRole.COMMAND_CLEAR, marker)
        }
        completeOrderMarkerPhrases.mapTo(this) { marker ->
            CommandMarkerPattern(UtteranceSpanRole.COMMAND_COMPLETE, marker)
        }
        // If tokenize splits on spaces, a two-word duplicate marker sorts ahead of the one-word
        // add marker that equals its first word.
        duplicateMarkerPhrases.mapTo(this) { marker ->
            CommandMarkerPattern(UtteranceSpanRole.COMMAND_DUPLICATE, marker)
        }
        replaceMarkerPhrases.mapTo(this) { marker ->
            CommandMarkerPattern(UtteranceSpanRole.COMMAND_REPLACE, marker)
        }
        // Pre-sorting has no effect on the final order except among ties.
        removeSpecificMarkerPhrasesByLength.mapTo(this) { marker ->
            CommandMarkerPattern(UtteranceSpanRole.COMMAND_REMOVE, marker)
        }
        addLeadingMarkerPhrases.mapTo(this) { marker ->
            CommandMarkerPattern(UtteranceSpanRole.COMMAND_ADD, marker)
        }
    }.sortedWith(
        compareByDescending<CommandMarkerPattern> { it.phrase.tokens.size }
            .thenByDescending { it.phrase.text.length }
    )

    /**
     * Pairs each marker with TextNormalizer.tokenize of the same text, keeping input order. An
     * empty input gives an empty list.
     */
    private fun markerPhrases(markers: List<String>): List<MarkerPhrase> =
        markers.map { MarkerPhrase(it, TextNormalizer.tokenize(it)) }

    /**
     * Same pairing, but sorted by descending string length first. A short multi-word phrase can
     * therefore land after a longer single word.
     */
    private fun markerPhrasesByLength(markers: List<String>): List<MarkerPhrase> =
        markers.sortedByDescending { it.length }.map { MarkerPhrase(it, TextNormalizer.tokenize(it)) }
}
