/*
 * Splits one cleaned utterance into interpreted clauses, mostly add-item commands. parse tags the
 * text with UtteranceTagger and drops filler spans. It first tries the whole add payload as one
 * exact menu name. Otherwise it cuts the utterance at delimiter spans and then at repeated
 * add-command spans, and interprets each chunk in turn by adjacent-batch segmentation, exact
 * product coverage or the injected single-command recognizer. validateBatch then either keeps the
 * clauses or collapses them into one ambiguous Unknown. All menu lookups go through the one
 * MenuRepository, which is also handed to AdjacentBatchSegmenter.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason
import ru.lorvabex.evotor.restaurant.voice.model.recognition.CleanSegment
import ru.lorvabex.evotor.restaurant.voice.repository.MenuRepository
import ru.lorvabex.evotor.restaurant.voice.util.selectBestCoverage

/**
 * productName carries the matched menu item's name, not the words heard; rawText keeps the
 * spoken clause.
 */
internal fun addItemIntent(
    rawText: String,
    item: MenuItem,
    quantity: Int,
    matchScore: Float
): VoiceCommandIntent.AddItem = VoiceCommandIntent.AddItem(
    rawText = rawText,
    productName = item.name,
    quantity = quantity,
    matchedProduct = item,
    matchScore = matchScore
)

/**
 * The same clause text serves as both the clause text and the intent's raw text.
 */
internal fun addItemClause(
    clauseText: String,
    item: MenuItem,
    quantity: Int,
    matchScore: Float
): InterpretedClause {
    return InterpretedClause(
        clauseText = clauseText,
        intent = addItemIntent(
            rawText = clauseText,
            item = item,
            quantity = quantity,
            matchScore = matchScore
        )
    )
}

/**
 * recognizeSingle is the fallback for chunks that no batch strategy splits; CommandInterpreterImpl
 * passes its own recognize here.
 */
class BatchClauseParser(
    private val menuRepository: MenuRepository,
    private val recognizeSingle: (CleanSegment) -> VoiceCommandIntent
) {
    /**
     * Token range in the clause's normalized tokens, with endToken exclusive. Exact-name matches
     * always carry score 1.0.
     */
    private data class SpanProductMatch(
        val item: MenuItem,
        val startToken: Int,
        val endToken: Int,
        val score: Double
    ) {
        /**
         * Matches are found in the payload after the add prefix, so they are shifted back into
         * whole-clause indices.
         */
        fun shiftedBy(offset: Int): SpanProductMatch {
            return copy(startToken = startToken + offset, endToken = endToken + offset)
        }
    }

    private val adjacentBatchSegmenter = AdjacentBatchSegmenter(menuRepository)

    /**
     * Empty text gives one Unknown clause with an empty raw text. Text that is only filler gives
     * an empty list.
     */
    fun parse(segment: CleanSegment): List<InterpretedClause> {
        val text = segment.text
        if (text.isEmpty()) {
            return listOf(InterpretedClause(segment.text, VoiceCommandIntent.Unknown("", NotFoundReason.NO_COMMAND_KEYWORDS)))
        }

        val normalized = UtteranceTagger.tagNormalized(text)
        val tagged = normalized.withoutRoles(setOf(UtteranceSpanRole.FILLER))
        if (tagged.tokens.isEmpty()) return emptyList()

        val addPayloadTokens = extractAddPayloadTokens(tagged)
        // Fast path. If the payload, with any leading or trailing quantity removed, is exactly one
        // menu name, the whole utterance becomes one AddItem. Because this runs before any
        // splitting, a name that contains a delimiter word stays whole.
        val exactStandalone = findExactMenuItemByName(addPayloadTokens)
        if (exactStandalone != null) {
            val quantity = VoiceQuantityParser.extractPrefixOrSuffixQuantityFromTokens(addPayloadTokens)
            // An explicit invalid quantity turns the whole utterance into a single
            // invalid-quantity clause, even though a quantity was already extracted.
            if (VoiceQuantityParser.hasInvalidExplicitQuantity(addPayloadTokens)) {
                return listOf(invalidQuantityClause(tagged.normalizedText))
            }
            return listOf(
                addItemClause(
                    clauseText = tagged.normalizedText,
                    item = exactStandalone,
                    quantity = quantity,
                    matchScore = 1.0f
                )
            )
        }

        val initialChunks = listOf(tagged)
            .flatMap { clause -> splitByDelimiters(clause) }

        // A chunk that cannot be split at repeated add prefixes is kept as it is.
        val repeatedAddChunks = initialChunks.flatMap { clause ->
            splitByRepeatedAddPrefixes(clause) ?: listOf(clause)
        }

        val interpreted = repeatedAddChunks.flatMap(::interpretAddClause)
        return validateBatch(interpreted)
    }

    /**
     * The order of strategies depends on whether a strict quantity token is present. With one,
     * adjacent segmentation runs before exact coverage; without one, exact coverage runs first. An
     * overflow from segmentation ends the search with a too-many-items clause.
     */
    private fun interpretAddClause(clause: TaggedUtterance): List<InterpretedClause> {
        val hasQuantity = clause.normalizedTokens.any { VoiceQuantityParser.isStrictSpeechQuantityToken(it) }
        if (hasQuantity) {
            interpretSplitResult(adjacentBatchSegmenter.split(clause), clause.normalizedText)?.let { return it }
        }

        splitByExactProductCoverage(clause)?.let { return it }

        if (!hasQuantity) {
            interpretSplitResult(adjacentBatchSegmenter.split(clause), clause.normalizedText)?.let { return it }
        }

        return partialOrSingleClause(clause)
    }

    /**
     * The single recognizer always runs on the whole chunk. A partial adjacent split replaces its
     * result only when shouldAttemptPartialAdjacent allows it and the split does not return
     * NoMatch.
     */
    private fun partialOrSingleClause(clause: TaggedUtterance): List<InterpretedClause> {
        val text = clause.normalizedText
        val singleIntent = recognizeSingle(CleanSegment(text))
        val singleClause = listOf(InterpretedClause(text, singleIntent))

        if (!shouldAttemptPartialAdjacent(clause, singleIntent)) {
            return singleClause
        }

        return interpretSplitResult(
            result = adjacentBatchSegmenter.splitPartially(clause),
            clauseText = text
        ) ?: singleClause
    }

    /**
     * Returning null for NoMatch is what lets callers fall through to their next strategy.
     */
    private fun interpretSplitResult(
        result: SplitResult,
        clauseText: String
    ): List<InterpretedClause>? =
        when (result) {
            is SplitResult.Match -> result.clauses
            is SplitResult.Overflow -> tooManyItemsClause(clauseText)
            is SplitResult.NoMatch -> null
        }

    /**
     * A partial split needs at least 3 tokens and an Unknown or NeedProductChoice result. For
     * example, a 3-token NeedProductChoice without a strict quantity is kept as is, while a
     * 4-token one is split.
     */
    private fun shouldAttemptPartialAdjacent(
        clause: TaggedUtterance,
        singleIntent: VoiceCommandIntent
    ): Boolean {
        val tokenCount = clause.normalizedTokens.size
        if (tokenCount < 3) return false

        return when (singleIntent) {
            is VoiceCommandIntent.Unknown -> true
            is VoiceCommandIntent.NeedProductChoice -> {
                val hasExplicitQuantity = clause.normalizedTokens.any(VoiceQuantityParser::isStrictSpeechQuantityToken)
                // Because fewer than 3 tokens already returned false, tokenCount <= 3 here means
                // exactly 3.
                !(tokenCount <= 3 && !hasExplicitQuantity)
            }
            else -> false
        }
    }

    private fun tooManyItemsClause(text: String): List<InterpretedClause> =
        listOf(InterpretedClause(text, VoiceCommandIntent.Unknown(text, NotFoundReason.TOO_MANY_ITEMS)))

    /**
     * Cuts the utterance between delimiter spans, dropping the delimiters and any empty chunks.
     * For "чай и кофе" with a delimiter at token 1, the chunks are tokens [0,1) and [2,3). The
     * split is kept only if every chunk passes isSafeSplitClause; otherwise the utterance stays
     * whole.
     */
    private fun splitByDelimiters(tagged: TaggedUtterance): List<TaggedUtterance> {
        if (tagged.tokens.isEmpty()) return emptyList()
        val delimiters = tagged.spans(UtteranceSpanRole.DELIMITER)
        if (delimiters.isEmpty()) return listOf(tagged)

        val result = mutableListOf<TaggedUtterance>()
        var cursor = 0
        for (delimiter in delimiters) {
            val chunk = tagged.slice(cursor, delimiter.startToken)
            if (chunk.tokens.isNotEmpty()) result += chunk
            cursor = delimiter.endTokenExclusive
        }
        val tail = tagged.slice(cursor, tagged.tokens.size)
        if (tail.tokens.isNotEmpty()) result += tail

        return if (result.isNotEmpty() && result.all(::isSafeSplitClause)) result else listOf(tagged)
    }

    /**
     * Needs at least 3 tokens and at least 2 add spans, the first of which starts at token 0. A
     * new chunk starts at each add span that begins after the previous run ends. Spans that touch
     * or overlap extend the current run. With add spans [0,1), [1,2) and [3,4), the second merges
     * and the third starts a chunk, giving [0,3) and [3,n). Returns null unless there are at least
     * two chunks and all of them are safe.
     */
    private fun splitByRepeatedAddPrefixes(tagged: TaggedUtterance): List<TaggedUtterance>? {
        val tokens = tagged.normalizedTokens
        if (tokens.size < 3) return null

        val addSpans = tagged.spans(UtteranceSpanRole.COMMAND_ADD)
        if (addSpans.size < 2) return null

        val firstAdd = addSpans.first()
        if (firstAdd.startToken != 0) return null

        val splitPoints = mutableListOf(0)
        var prevEnd = firstAdd.endTokenExclusive
        for (addSpan in addSpans.drop(1)) {
            if (addSpan.startToken > prevEnd) {
                splitPoints += addSpan.startToken
                prevEnd = addSpan.endTokenExclusive
            } else {
                prevEnd = maxOf(prevEnd, addSpan.endTokenExclusive)
            }
        }

        if (splitPoints.size < 2) return null

        val chunks = splitPoints.mapIndexed { index, start ->
            tagged.slice(start, splitPoints.getOrElse(index + 1) { tokens.size })
        }

        return chunks.takeIf { it.all(::isSafeSplitClause) }
    }

    /**
     * Succeeds only when at least two exact menu names cover the payload and every uncovered
     * payload token is a function or quantity word. Each product then becomes an AddItem with the
     * quantity found in its own sub-clause.
     */
    private fun splitByExactProductCoverage(tagged: TaggedUtterance): List<InterpretedClause>? {
        val tokens = tagged.normalizedTokens
        if (tokens.size < 2) return null

        val addBoundary = tagged.leadingSpanBoundary(setOf(UtteranceSpanRole.COMMAND_ADD))
        val payloadTokens = tokens.drop(addBoundary)
        if (payloadTokens.size < 2) return null

        val productMatches = findProductsInClause(payloadTokens).map { it.shiftedBy(addBoundary) }
        if (productMatches.size < 2) return null

        // The array is sized to the full clause because the matches were already shifted past the
        // add prefix.
        val covered = BooleanArray(tokens.size)
        for (match in productMatches) {
            for (index in match.startToken until match.endToken) covered[index] = true
        }

        // Tokens not covered by a product may only be function or quantity words
        for (index in addBoundary until tokens.size) {
            if (covered[index]) continue
            val token = tokens[index]
            if (!isFunctionWord(token) && !isQuantityWord(token)) return null
        }

        // The return inside this inline lambda leaves the whole function. One invalid quantity
        // turns the clause into a single invalid-quantity clause built from the full text.
        return productMatches.mapIndexed { index, match ->
            val subClause = extractSubClause(tagged, productMatches, index)
            val quantity = VoiceQuantityParser.extractPrefixOrSuffixQuantityFromTokens(subClause.normalizedTokens)
            if (VoiceQuantityParser.hasInvalidExplicitQuantity(subClause.normalizedTokens)) {
                return listOf(invalidQuantityClause(tagged.normalizedText))
            }
            addItemClause(
                clauseText = subClause.normalizedText,
                item = match.item,
                quantity = quantity,
                matchScore = match.score.toFloat()
            )
        }
    }

    /**
     * Every span of 1 to 4 tokens is looked up as an exact normalized name, so the candidates may
     * overlap. selectBestCoverage chooses among them.
     */
    private fun findProductsInClause(tokens: List<String>): List<SpanProductMatch> {
        val candidates = buildList {
            for (start in tokens.indices) {
                for (len in 1..4) {
                    val end = start + len
                    // Longer spans from this start would also run past the end, so the loop
                    // breaks.
                    if (end > tokens.size) break
                    val span = tokens.subList(start, end).joinToString(" ")

                    val exact = menuRepository.findExactNameMatchNormalized(span)
                    if (exact != null) {
                        add(
                            SpanProductMatch(
                                item = exact,
                                startToken = start,
                                endToken = end,
                                score = 1.0
                            )
                        )
                    }
                }
            }
        }

        return selectBestCoverage(
            items = candidates,
            tokenCount = tokens.size,
            start = { it.startToken },
            endExclusive = { it.endToken },
            score = { it.score }
        )
    }

    /**
     * The first sub-clause starts at token 0, so it keeps the add prefix and any leading quantity.
     * The last one runs to the end, so it keeps a trailing quantity. For products at [2,3) and
     * [4,5) with a function word at 3, the sub-clauses are [0,3) and [3,5).
     */
    private fun extractSubClause(
        tagged: TaggedUtterance,
        products: List<SpanProductMatch>,
        index: Int
    ): TaggedUtterance {
        val tokens = tagged.normalizedTokens
        val product = products[index]
        val startToken = if (index == 0) {
            0
        } else {
            findSubClauseStart(tokens, product, products[index - 1])
        }
        val endToken = if (index == products.lastIndex) tokens.size else product.endToken

        return tagged.slice(startToken, endToken)
    }

    /**
     * Walks back over function and quantity words but never into the previous product. As a
     * result, a quantity between two products becomes a prefix of the later one.
     */
    private fun findSubClauseStart(
        tokens: List<String>,
        product: SpanProductMatch,
        previousProduct: SpanProductMatch
    ): Int {
        var start = product.startToken
        while (start > previousProduct.endToken) {
            val token = tokens[start - 1]
            if (!isFunctionWord(token) && !isQuantityWord(token)) break
            start--
        }
        return start
    }

    /**
     * A payload that is only quantity words gives an empty name and no lookup.
     */
    private fun findExactMenuItemByName(payloadTokens: List<String>): MenuItem? {
        val productText = VoiceQuantityParser.stripPrefixOrSuffixQuantityTokens(payloadTokens)
        if (productText.isEmpty()) return null
        return menuRepository.findExactNameMatchNormalized(productText)
    }

    private fun extractAddPayloadTokens(tagged: TaggedUtterance): List<String> {
        val boundary = tagged.leadingSpanBoundary(setOf(UtteranceSpanRole.COMMAND_ADD))
        return tagged.normalizedTokens.drop(boundary)
    }

    /**
     * The batch collapses into one AMBIGUOUS_COMMAND Unknown, with the clause texts joined by ",
     * ", in two cases: when CompleteOrder is not last, or when any clause is already ambiguous.
     * For example, [AddItem, CompleteOrder, AddItem] collapses, while [AddItem, CompleteOrder]
     * passes unchanged.
     */
    private fun validateBatch(clauses: List<InterpretedClause>): List<InterpretedClause> {
        val intents = clauses.map { it.intent }
        val completeIndex = intents.indexOfFirst { it is VoiceCommandIntent.CompleteOrder }
        val hasAmbiguous = intents.any { it is VoiceCommandIntent.Unknown && it.reason == NotFoundReason.AMBIGUOUS_COMMAND }

        return if ((completeIndex != -1 && completeIndex != intents.lastIndex) || hasAmbiguous) {
            val joined = clauses.joinToString(", ") { it.clauseText }
            listOf(InterpretedClause(joined, VoiceCommandIntent.Unknown(joined, NotFoundReason.AMBIGUOUS_COMMAND)))
        } else {
            clauses
        }
    }

    /**
     * A chunk with an add, remove or replace action, or with no action, is safe only when its
     * frame reports unknown spans. Clear, remove-last, duplicate and complete chunks are always
     * safe.
     */
    private fun isSafeSplitClause(clause: TaggedUtterance): Boolean {
        val frame = clause.toClauseFrame()
        return when (frame.action) {
            null,
            ClauseActionType.ADD,
            ClauseActionType.REMOVE,
            ClauseActionType.REPLACE -> frame.unknownSpans.isNotEmpty()

            ClauseActionType.CLEAR,
            ClauseActionType.REMOVE_LAST,
            ClauseActionType.DUPLICATE,
            ClauseActionType.COMPLETE -> true
        }
    }

    private fun isFunctionWord(token: String): Boolean =
        VoiceCommandLexicon.addBatchFunctionTokens.contains(token)

    private fun isQuantityWord(token: String): Boolean = VoiceQuantityParser.isQuantityToken(token)
}
