/*
 * Holds a tokenized utterance together with role-tagged token ranges and derives reduced copies of
 * it. withoutRoles and slice rebuild the tokens with fresh zero-based indices and remap each span
 * so it still points into the new token list. toClauseFrame then reads the spans to pick the first
 * command's action and a parsed quantity.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

data class TaggedUtterance(
    val tokens: List<UtteranceToken>,
    val spans: List<UtteranceSpan>,
) {
    val normalizedTokens: List<String> = tokens.map(UtteranceToken::normalized)
    val normalizedText: String = normalizedTokens.joinToString(" ")

    fun spans(role: UtteranceSpanRole): List<UtteranceSpan> =
        spans.filter { it.role == role }

    /**
     * Returns the token index where the unbroken run of allowed-role spans starting at token 0
     * ends. For example, FILLER [0,1) and COMMAND_ADD [1,2) give 2, but if the first allowed span
     * starts at 1 the result is 0.
     */
    fun leadingSpanBoundary(allowedRoles: Set<UtteranceSpanRole>): Int {
        var boundary = 0
        spans
            .filter { it.role in allowedRoles }
            .sortedBy { it.startToken }
            .forEach { span ->
                if (span.startToken != boundary) return boundary
                boundary = span.endTokenExclusive
            }
        return boundary
    }

    fun withoutRoles(roles: Set<UtteranceSpanRole>): TaggedUtterance {
        // Returns the same instance instead of a copy when there is nothing to strip.
        if (tokens.isEmpty() || roles.isEmpty()) return this

        val removedIndices = BooleanArray(tokens.size)
        spans
            .filter { it.role in roles }
            .forEach { span ->
                for (index in span.startToken until span.endTokenExclusive) {
                    // Marks every covered token, even one that a kept span also covers.
                    removedIndices[index] = true
                }
            }
        if (removedIndices.none { it }) return this

        // Maps each old token index to its new index, or -1 if the token was removed.
        val oldToNew = IntArray(tokens.size) { -1 }
        val newTokens = mutableListOf<UtteranceToken>()
        tokens.forEach { token ->
            if (!removedIndices[token.index]) {
                oldToNew[token.index] = newTokens.size
                newTokens.add(token.copy(index = newTokens.size))
            }
        }

        // Spans whose first or last token was removed are dropped.
        val newSpans = mutableListOf<UtteranceSpan>()
        spans.forEach { span ->
            if (span.role in roles) return@forEach
            val start = oldToNew[span.startToken]
            // Takes the end from the span's last token, so a span with a removed middle token
            // shrinks over the gap. For example, removing token 3 from tokens 0..4 gives oldToNew
            // [0,1,2,-1,3], and span [2,5) becomes [2,4).
            val end = oldToNew[span.endTokenExclusive - 1] + 1
            // An end of 0 means the span's last token was removed.
            if (start == -1 || end == 0) return@forEach
            newSpans.add(
                UtteranceSpan(
                    startToken = start,
                    endTokenExclusive = end,
                    role = span.role,
                    text = newTokens.subList(start, end).joinToString(" ") { it.normalized },
                )
            )
        }

        return TaggedUtterance(tokens = newTokens, spans = newSpans)
    }

    fun slice(startToken: Int, endTokenExclusive: Int): TaggedUtterance {
        // An empty or reversed range yields an empty utterance.
        if (startToken >= endTokenExclusive) return TaggedUtterance(emptyList(), emptyList())
        val newTokens = tokens.subList(startToken, endTokenExclusive)
            .mapIndexed { index, token -> token.copy(index = index) }
        // Keeps only spans lying wholly inside the range and shifts them down by startToken; for
        // example, slice(2,5) turns [3,4) into [1,2).
        val newSpans = spans
            .filter { it.startToken >= startToken && it.endTokenExclusive <= endTokenExclusive }
            .map { span ->
                val start = span.startToken - startToken
                val end = span.endTokenExclusive - startToken
                UtteranceSpan(
                    startToken = start,
                    endTokenExclusive = end,
                    role = span.role,
                    text = newTokens.subList(start, end).joinToString(" ") { it.normalized },
                )
            }
        return TaggedUtterance(newTokens, newSpans)
    }

    internal fun toClauseFrame(): ParsedClauseFrame {
        // The earliest command span supplies the action, and the stable sort keeps ties in their
        // original order.
        val commandSpans = spans
            .sortedBy { it.startToken }
            .filter { it.role.toClauseActionType() != null }
        val quantitySpan = spans
            .sortedBy { it.startToken }
            .firstOrNull { it.role == UtteranceSpanRole.QUANTITY }
        return ParsedClauseFrame(
            action = commandSpans.firstOrNull()?.role?.toClauseActionType(),
            quantity = quantitySpan?.let {
                // Tries the strict single-token parse first and falls back to general extraction;
                // with no QUANTITY span, quantity is null.
                VoiceQuantityParser.parseStrictSpeechQuantityToken(it.text)
                    ?: VoiceQuantityParser.extractAnyQuantity(listOf(it.text))
            },
            commandSpans = commandSpans,
            delimiterSpans = spans.filter { it.role == UtteranceSpanRole.DELIMITER }.sortedBy { it.startToken },
            replaceSeparatorSpans = spans.filter { it.role == UtteranceSpanRole.REPLACE_SEPARATOR }.sortedBy { it.startToken },
            fillerSpans = spans.filter { it.role == UtteranceSpanRole.FILLER }.sortedBy { it.startToken },
            unknownSpans = spans.filter { it.role == UtteranceSpanRole.UNKNOWN }.sortedBy { it.startToken },
        )
    }
}
