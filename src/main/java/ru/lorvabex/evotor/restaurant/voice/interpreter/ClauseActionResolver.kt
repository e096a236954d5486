/*
 * Decides which action a clause expresses. An action already present in the parsed frame wins.
 * Otherwise, lexicon checks run in a fixed priority order, and text that matches none of them is
 * treated as ADD. Each check pairs plain substring tests with Jaro-Winkler fuzzy matching through
 * CommandParsingFallbacks, using phrase lists from VoiceCommandLexicon.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.util.VoiceSimilarity

internal object ClauseActionResolver {

    /**
     * Order decides overlaps. Text that matches both remove-last and remove-specific markers
     * resolves to REMOVE_LAST, and replace is checked before remove-specific. Because ADD is the
     * default, unrecognized text goes on to a product search.
     */
    fun resolve(
        normalizedText: String,
        tokens: List<String>,
        frame: ParsedClauseFrame
    ): ClauseActionType {
        return frame.action ?: when {
            matchesClearOrderMarker(normalizedText, tokens) -> ClauseActionType.CLEAR
            isRemoveLastCommand(normalizedText, tokens) -> ClauseActionType.REMOVE_LAST
            isReplaceCommand(normalizedText) -> ClauseActionType.REPLACE
            isRemoveSpecificCommand(normalizedText) -> ClauseActionType.REMOVE
            isDuplicateCommand(normalizedText, tokens) -> ClauseActionType.DUPLICATE
            isCompleteOrderCommand(normalizedText, tokens) -> ClauseActionType.COMPLETE
            else -> ClauseActionType.ADD
        }
    }

    /**
     * An exact listed phrase is enough. Otherwise, both a last-item reference, at the looser 0.82
     * threshold, and a remove marker, at the command threshold, must be present.
     */
    private fun isRemoveLastCommand(
        normalizedText: String,
        tokens: List<String>
    ): Boolean {
        if (normalizedText in VoiceCommandLexicon.removeLastExactCommands) {
            return true
        }

        val hasLastReference = CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
            text = normalizedText,
            tokens = tokens,
            markers = VoiceCommandLexicon.lastReferenceMarkerPhrases,
            fuzzyThreshold = LAST_REFERENCE_THRESHOLD
        )
        val hasRemoveVerb = CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
            text = normalizedText,
            tokens = tokens,
            markers = VoiceCommandLexicon.removeLastMarkerPhrases,
            fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
        )
        return hasLastReference && hasRemoveVerb
    }

    /**
     * Needs a duplicate verb together with either a similarity reference, at 0.85, or a last-item
     * reference, at 0.82.
     */
    private fun isDuplicateCommand(
        normalizedText: String,
        tokens: List<String>
    ): Boolean {
        val hasSimilarityReference = CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
            text = normalizedText,
            tokens = tokens,
            markers = VoiceCommandLexicon.similarityMarkerPhrases,
            fuzzyThreshold = SIMILARITY_THRESHOLD
        )
        val hasLastReference = CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
            text = normalizedText,
            tokens = tokens,
            markers = VoiceCommandLexicon.lastReferenceMarkerPhrases,
            fuzzyThreshold = LAST_REFERENCE_THRESHOLD
        )
        val hasDuplicateVerb = CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
            text = normalizedText,
            tokens = tokens,
            markers = VoiceCommandLexicon.duplicateMarkerPhrases,
            fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
        )
        return hasDuplicateVerb && (hasSimilarityReference || hasLastReference)
    }

    private fun isCompleteOrderCommand(
        normalizedText: String,
        tokens: List<String>
    ): Boolean {
        return CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
            text = normalizedText,
            tokens = tokens,
            markers = VoiceCommandLexicon.completeOrderMarkerPhrases,
            fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
        )
    }

    /**
     * Unlike the whole-clause checks, the marker must start the text.
     */
    private fun isRemoveSpecificCommand(normalizedText: String): Boolean {
        return CommandParsingFallbacks.matchesLeadingMarkerExactlyOrFuzzy(
            text = normalizedText,
            markers = VoiceCommandLexicon.removeSpecificMarkerPhrasesByLength,
            fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
        )
    }

    /**
     * Both a leading replace marker and a whitespace-bounded "на" are required. Without "на", the
     * text falls through to the later checks.
     */
    private fun isReplaceCommand(normalizedText: String): Boolean {
        return CommandParsingFallbacks.matchesLeadingMarkerExactlyOrFuzzy(
            text = normalizedText,
            markers = VoiceCommandLexicon.replaceMarkerPhrasesByLength,
            fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
        ) && CommandParsingConstants.REPLACE_SPLIT_PATTERN.containsMatchIn(normalizedText)
    }

    /**
     * Any marker found as a substring matches at once. In the fuzzy pass, a multi-word marker
     * needs the clause to have exactly as many tokens, each reaching 0.88 against its pair, so a
     * 3-word marker never fuzzily matches a 4-token clause. Single-word markers use the
     * contains-or-fuzzy check.
     */
    private fun matchesClearOrderMarker(
        normalizedText: String,
        tokens: List<String>
    ): Boolean {
        if (VoiceCommandLexicon.clearOrderMarkerPhrases.any { normalizedText.contains(it.text) }) {
            return true
        }

        return VoiceCommandLexicon.clearOrderMarkerPhrases.any { markerPhrase ->
            if (markerPhrase.tokens.size > 1) {
                tokens.size == markerPhrase.tokens.size &&
                    tokens.zip(markerPhrase.tokens).all { (token, markerToken) ->
                        VoiceSimilarity.jaroWinkler.similarity(token, markerToken) >=
                            CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
                    }
            } else {
                CommandParsingFallbacks.matchesWholeClauseByContainsOrFuzzy(
                    text = normalizedText,
                    tokens = tokens,
                    markers = listOf(markerPhrase),
                    fuzzyThreshold = CommandParsingConstants.COMMAND_FUZZY_THRESHOLD
                )
            }
        }
    }

    /**
     * Both are below the 0.88 command threshold, so reference words are accepted at lower
     * similarity than command verbs.
     */
    private const val LAST_REFERENCE_THRESHOLD = 0.82
    private const val SIMILARITY_THRESHOLD = 0.85
}
