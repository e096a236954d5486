/*
 * Matches marker phrases at the start of a text or anywhere in a clause. Finding a leading marker
 * tries three ways in turn: an exact phrase prefix ending at a word boundary, a word-by-word fuzzy
 * match for multi-word markers, and a Jaro-Winkler match of the first word against single-word
 * markers. Stripping removes the found prefix and trims the rest. Whole-clause matching tests
 * substrings first, then fuzzy-compares each marker with every token and with the whole text.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.util.VoiceSimilarity

internal object CommandParsingFallbacks {

    /**
     * Repeats until a pass changes nothing, so markers said one after another are all removed.
     */
    fun stripLeadingAddMarkers(text: String): String {
        var current = text
        while (true) {
            val stripped = stripLeadingMarker(current, VoiceCommandLexicon.addLeadingMarkerPhrasesByLength)
            if (stripped == current) return current
            current = stripped
        }
    }

    fun stripLeadingMarker(text: String, markers: List<MarkerPhrase>): String {
        val matchedPrefix = findLeadingMarkerPrefix(
            text = text,
            markers = markers,
            fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
        ) ?: return text
        return text.removePrefix(matchedPrefix).trim()
    }

    /**
     * Проверяет, что текст начинается с одного из маркеров: точно или по нечёткому совпадению.
     */
    fun matchesLeadingMarkerExactlyOrFuzzy(
        text: String,
        markers: List<MarkerPhrase>,
        fuzzyThreshold: Double
    ): Boolean {
        return findLeadingMarkerPrefix(
            text = text,
            markers = markers,
            fuzzyThreshold = fuzzyThreshold
        ) != null
    }

    /**
     * Ищет маркер в тексте как подстроку, а затем нечётко сравнивает его
     * с каждым токеном и со всей фразой.
     */
    fun matchesWholeClauseByContainsOrFuzzy(
        text: String,
        tokens: List<String>,
        markers: List<MarkerPhrase>,
        fuzzyThreshold: Double
    ): Boolean {
        if (markers.any { text.contains(it.text) }) return true

        // The whole text is added as a candidate so that multi-word markers can match fuzzily.
        // With no tokens, only the text itself is compared.
        val tokenCandidates = if (tokens.isEmpty()) listOf(text) else tokens + text
        return markers.any { marker ->
            tokenCandidates.any { candidate ->
                candidate.isNotEmpty() &&
                    VoiceSimilarity.jaroWinkler.similarity(candidate, marker.text) >= fuzzyThreshold
            }
        }
    }

    private fun findLeadingMarkerPrefix(
        text: String,
        markers: List<MarkerPhrase>,
        fuzzyThreshold: Double
    ): String? {
        return findExactPrefix(text, markers)
            ?: findMultiTokenFuzzyPrefix(text, markers)
            ?: findSingleTokenFuzzyPrefix(text, markers, fuzzyThreshold)
    }

    /**
     * The marker must equal the whole text or be followed by a space, so it never matches just the
     * start of a longer word. The first marker in list order wins.
     */
    private fun findExactPrefix(text: String, markers: List<MarkerPhrase>): String? {
        return markers.firstOrNull { marker ->
            text == marker.text || text.startsWith(marker.text + " ")
        }?.text
    }

    private fun findMultiTokenFuzzyPrefix(text: String, markers: List<MarkerPhrase>): String? {
        val textWords = text.split(" ").filter { it.isNotEmpty() }
        for (marker in markers) {
            // Single-word markers, and markers with more words than the text, are left to the
            // other steps.
            if (marker.tokens.size <= 1 || textWords.size < marker.tokens.size) continue
            val prefixTokens = textWords.take(marker.tokens.size)
            val isMatch = prefixTokens.zip(marker.tokens).all { (word, markerWord) ->
                VoiceSimilarity.jaroWinkler.similarity(word, markerWord) >=
                    MULTI_TOKEN_LEADING_MARKER_THRESHOLD
            }
            // The text's own words are returned, not the marker's, so the caller strips what was
            // actually said.
            if (isMatch) return prefixTokens.joinToString(" ")
        }
        return null
    }

    private fun findSingleTokenFuzzyPrefix(
        text: String,
        markers: List<MarkerPhrase>,
        fuzzyThreshold: Double
    ): String? {
        val firstToken = text.substringBefore(" ")
        // A text of one word never counts as a fuzzy leading marker, because a marker must be
        // followed by something; a lone exact marker is already caught by findExactPrefix.
        if (firstToken == text) return null
        return markers.firstOrNull { marker ->
            marker.tokens.size == 1 &&
                VoiceSimilarity.jaroWinkler.similarity(firstToken, marker.text) >= fuzzyThreshold
        }?.let { firstToken }
    }

    /**
     * This threshold is looser than the command threshold because it must hold for every word of a
     * multi-word marker.
     */
    private const val MULTI_TOKEN_LEADING_MARKER_THRESHOLD = 0.82
}
