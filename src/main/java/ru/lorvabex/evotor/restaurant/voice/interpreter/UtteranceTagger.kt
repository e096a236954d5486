/*
 * Splits an already normalized utterance into tokens and gives each token exactly one role.
 * Detectors run in a fixed priority order and share one BooleanArray of covered tokens: each skips
 * windows that touch a covered token, and markSpan claims what it labels, so an earlier detector
 * wins any overlap. The remove-last command comes first, then command markers, delimiters,
 * quantities, fillers and the «на» replace separator. Leftover tokens form UNKNOWN runs, and the
 * spans are sorted into reading order.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/**
 * Разметка нормализованного текста:
 * - делит на токены;
 * - помечает фразы-команды;
 * - помечает разделители / количество / предлоги после замены;
 * - остальное попадает в UNKNOWN.
 */
object UtteranceTagger {

    /**
     * Chooses how marker tokens are compared: EXACT needs equal strings, PREFIX only needs each
     * utterance token to start with the marker token.
     */
    private enum class MarkerTokenMatchMode {
        EXACT,
        PREFIX,
    }

    fun tagNormalized(normalizedText: String): TaggedUtterance {
        val tokens = TextNormalizer.tokenizeNormalized(normalizedText).mapIndexed { index, token ->
            UtteranceToken(index = index, normalized = token)
        }
        // No tokens means nothing to tag, so both lists come back empty.
        if (tokens.isEmpty()) return TaggedUtterance(emptyList(), emptyList())

        // covered[i] becomes true once token i belongs to some span, so the order of the detector
        // calls below is their priority.
        val covered = BooleanArray(tokens.size)
        val spans = mutableListOf<UtteranceSpan>()

        // Runs first, while nothing is covered yet, so command or delimiter markers cannot take
        // tokens out of a remove-last phrase.
        spans += detectRemoveLastCommand(
            tokens = tokens,
            normalizedText = normalizedText,
            covered = covered,
        )
        spans += detectCommandMarkers(
            tokens = tokens,
            covered = covered,
        )

        spans += detectDelimiterSpans(
            tokens = tokens,
            covered = covered,
        )
        spans += detectQuantitySpans(
            tokens = tokens,
            covered = covered,
        )
        spans += detectFillerSpans(
            tokens = tokens,
            covered = covered,
        )
        spans += detectReplaceSeparatorSpans(
            tokens = tokens,
            covered = covered,
        )

        // Must stay last: it turns every token that no detector claimed into UNKNOWN, so
        // afterwards each token lies in exactly one span.
        spans += detectUnknownSpans(tokens = tokens, covered = covered)

        // Detectors return spans grouped by role, not by position; because spans never overlap,
        // sorting by start gives reading order.
        spans.sortWith(compareBy<UtteranceSpan> { it.startToken }.thenBy { it.endTokenExclusive })
        return TaggedUtterance(tokens = tokens, spans = spans)
    }

    private fun detectRemoveLastCommand(
        tokens: List<UtteranceToken>,
        normalizedText: String,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        // If the entire normalized text is one of the exact commands, all tokens become a single
        // COMMAND_REMOVE_LAST span.
        if (VoiceCommandLexicon.removeLastExactCommands.contains(normalizedText)) {
            return listOf(
                markSpan(
                    tokens = tokens,
                    startToken = 0,
                    endTokenExclusive = tokens.size,
                    role = UtteranceSpanRole.COMMAND_REMOVE_LAST,
                    covered = covered,
                ),
            )
        }

        // Otherwise look for a remove marker, then a last-reference marker at or after its end,
        // both compared by prefix.
        val removeMatch = findMarkerMatch(
            tokens = tokens,
            startIndex = 0,
            markers = VoiceCommandLexicon.removeLastMarkerPhrases,
            covered = covered,
            matchMode = MarkerTokenMatchMode.PREFIX,
        ) ?: return emptyList()
        val referenceMatch = findMarkerMatch(
            tokens = tokens,
            startIndex = removeMatch.endTokenExclusive,
            markers = VoiceCommandLexicon.lastReferenceMarkerPhrases,
            covered = covered,
            matchMode = MarkerTokenMatchMode.PREFIX,
        ) ?: return emptyList()
        // The span also takes in any tokens between the two markers: a remove marker at [1,2) and
        // a reference at [4,5) give the span [1,5).
        return listOf(
            markSpan(
                tokens = tokens,
                startToken = removeMatch.startToken,
                endTokenExclusive = referenceMatch.endTokenExclusive,
                role = UtteranceSpanRole.COMMAND_REMOVE_LAST,
                covered = covered,
            ),
        )
    }

    private fun detectCommandMarkers(
        tokens: List<UtteranceToken>,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        val result = mutableListOf<UtteranceSpan>()
        // Patterns are tried in lexicon order, each scanning left to right, so an earlier pattern
        // claims tokens before a later one can.
        for (command in VoiceCommandLexicon.commandMarkerPatterns) {
            var i = 0
            while (i <= tokens.size - command.phrase.tokens.size) {
                if (isRangeCovered(covered, i, i + command.phrase.tokens.size)) {
                    i += 1
                    continue
                }
                if (!matches(tokens, i, command.phrase.tokens)) {
                    i += 1
                    continue
                }
                result += markSpan(
                    tokens = tokens,
                    startToken = i,
                    endTokenExclusive = i + command.phrase.tokens.size,
                    role = command.role,
                    covered = covered,
                )
                i += command.phrase.tokens.size
            }
        }
        return result
    }

    private fun detectDelimiterSpans(
        tokens: List<UtteranceToken>,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        val result = mutableListOf<UtteranceSpan>()
        // Same scan as for command markers, with exact matches labelled DELIMITER; tokens already
        // claimed by commands are skipped.
        for (marker in VoiceCommandLexicon.delimiterMarkerPhrases) {
            var i = 0
            while (i <= tokens.size - marker.tokens.size) {
                if (isRangeCovered(covered, i, i + marker.tokens.size)) {
                    i += 1
                    continue
                }
                if (!matches(tokens, i, marker)) {
                    i += 1
                    continue
                }
                result += markSpan(tokens, i, i + marker.tokens.size, UtteranceSpanRole.DELIMITER, covered)
                i += marker.tokens.size
            }
        }
        return result
    }

    private fun detectQuantitySpans(
        tokens: List<UtteranceToken>,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        val result = mutableListOf<UtteranceSpan>()
        // Each uncovered token that VoiceQuantityParser accepts becomes its own one-token QUANTITY
        // span; neighbouring quantity tokens are not merged.
        var i = 0
        while (i < tokens.size) {
            if (covered[i]) {
                i += 1
                continue
            }
            if (VoiceQuantityParser.isQuantityToken(tokens[i].normalized)) {
                result += markSpan(tokens, i, i + 1, UtteranceSpanRole.QUANTITY, covered)
                i += 1
                continue
            }
            i += 1
        }
        return result
    }

    private fun detectFillerSpans(
        tokens: List<UtteranceToken>,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        val result = mutableListOf<UtteranceSpan>()
        for (marker in VoiceCommandLexicon.fillerMarkerPhrases) {
            var i = 0
            while (i <= tokens.size - marker.tokens.size) {
                if (isRangeCovered(covered, i, i + marker.tokens.size)) {
                    i += 1
                    continue
                }
                if (!matches(tokens, i, marker)) {
                    i += 1
                    continue
                }
                result += markSpan(tokens, i, i + marker.tokens.size, UtteranceSpanRole.FILLER, covered)
                i += marker.tokens.size
            }
        }
        return result
    }

    private fun detectReplaceSeparatorSpans(
        tokens: List<UtteranceToken>,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        // The replace marker is only a trigger: its match ignores coverage, and the marker tokens
        // are not labelled here.
        for (marker in VoiceCommandLexicon.replaceMarkerPhrases) {
            for (i in tokens.indices) {
                if (!matches(tokens, i, marker.tokens)) continue
                val result = mutableListOf<UtteranceSpan>()
                // Once any replace marker occurs, every still-uncovered «на», before or after the
                // marker, becomes a REPLACE_SEPARATOR span.
                for (tokenIndex in tokens.indices) {
                    if (covered[tokens[tokenIndex].index]) continue
                    if (tokens[tokenIndex].normalized != "на") continue
                    result += markSpan(
                        tokens,
                        tokenIndex,
                        tokenIndex + 1,
                        UtteranceSpanRole.REPLACE_SEPARATOR,
                        covered,
                    )
                }
                // Only the first matching marker is used, because further markers would mark the
                // same separators.
                return result
            }
        }
        return emptyList()
    }

    private fun detectUnknownSpans(
        tokens: List<UtteranceToken>,
        covered: BooleanArray,
    ): List<UtteranceSpan> {
        val result = mutableListOf<UtteranceSpan>()
        var start: Int? = null
        // Collects maximal runs of uncovered tokens: covered = [true, false, false, true, false]
        // gives UNKNOWN spans [1,3) and [4,5).
        for (i in tokens.indices) {
            if (!covered[i]) {
                if (start == null) start = i
            } else if (start != null) {
                result += markSpan(tokens, start, i, UtteranceSpanRole.UNKNOWN, covered)
                start = null
            }
        }
        if (start != null) {
            result += markSpan(tokens, start, tokens.size, UtteranceSpanRole.UNKNOWN, covered)
        }
        return result
    }

    private fun matches(
        tokens: List<UtteranceToken>,
        startIndex: Int,
        markerPhrase: MarkerPhrase,
        matchMode: MarkerTokenMatchMode = MarkerTokenMatchMode.EXACT,
    ): Boolean = matches(tokens, startIndex, markerPhrase.tokens, matchMode)

    private fun matches(
        tokens: List<UtteranceToken>,
        startIndex: Int,
        markerTokens: List<String>,
        matchMode: MarkerTokenMatchMode = MarkerTokenMatchMode.EXACT,
    ): Boolean {
        // Keeps subList from going past the end; it also makes zip below compare lists of equal
        // length.
        if (startIndex + markerTokens.size > tokens.size) return false
        val actualTokens = tokens.subList(startIndex, startIndex + markerTokens.size).map { it.normalized }
        return when (matchMode) {
            MarkerTokenMatchMode.EXACT -> actualTokens == markerTokens
            // For example, the token «кофейный» satisfies the marker token «кофе» in PREFIX mode
            // but not in EXACT mode.
            MarkerTokenMatchMode.PREFIX -> actualTokens.zip(markerTokens).all { (actual, marker) ->
                actual.startsWith(marker)
            }
        }
    }

    private data class MarkerMatch(
        val startToken: Int,
        val endTokenExclusive: Int,
    )

    private fun findMarkerMatch(
        tokens: List<UtteranceToken>,
        startIndex: Int,
        markers: List<MarkerPhrase>,
        covered: BooleanArray,
        matchMode: MarkerTokenMatchMode = MarkerTokenMatchMode.EXACT,
    ): MarkerMatch? {
        /**
         * The outer loop is over markers, so the first marker in list order that matches wins,
         * even if a later marker matches further left.
         */
        for (marker in markers) {
            // The range is empty when the marker is longer than the tokens left after startIndex,
            // so that marker is skipped.
            for (i in startIndex..(tokens.size - marker.tokens.size)) {
                if (isRangeCovered(covered, i, i + marker.tokens.size)) continue
                if (matches(tokens, i, marker, matchMode)) {
                    return MarkerMatch(
                        startToken = i,
                        endTokenExclusive = i + marker.tokens.size,
                    )
                }
            }
        }
        return null
    }

    /**
     * Claims the half-open range in covered and records its text as the normalized tokens joined
     * by single spaces.
     */
    private fun markSpan(
        tokens: List<UtteranceToken>,
        startToken: Int,
        endTokenExclusive: Int,
        role: UtteranceSpanRole,
        covered: BooleanArray,
    ): UtteranceSpan {
        for (i in startToken until endTokenExclusive) {
            covered[i] = true
        }
        return UtteranceSpan(
            startToken = startToken,
            endTokenExclusive = endTokenExclusive,
            role = role,
            text = tokens.subList(startToken, endTokenExclusive).joinToString(" ") { it.normalized },
        )
    }

    /**
     * True if any token in the half-open range is covered, so a window that only partly overlaps a
     * span is rejected too.
     */
    private fun isRangeCovered(covered: BooleanArray, startToken: Int, endTokenExclusive: Int): Boolean {
        for (i in startToken until endTokenExclusive) {
            if (covered[i]) return true
        }
        return false
    }

}
