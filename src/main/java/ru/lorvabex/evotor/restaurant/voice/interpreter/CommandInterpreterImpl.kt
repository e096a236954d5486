/*
 * Turns one cleaned segment into a voice command intent. recognize tags and tokenizes the text and
 * asks ClauseActionResolver for an action. Add, remove and replace actions go to builders that
 * strip the leading marker, use parseProductPayload to separate a leading or trailing quantity
 * from the product query, and consult MenuRepository; the other actions map directly to intents.
 * recognizeAll delegates to a BatchClauseParser that calls back into recognize for single clauses.
 * In remove and replace intents, a quantity of -1 means no explicit quantity was said.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.model.recognition.CleanSegment
import ru.lorvabex.evotor.restaurant.voice.repository.MenuRepository
import ru.lorvabex.evotor.restaurant.voice.repository.MenuSearchResult
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/**
 * Also used by BatchClauseParser, so both paths report zero quantities the same way.
 */
internal fun invalidQuantityIntent(rawText: String): VoiceCommandIntent.Unknown =
    VoiceCommandIntent.Unknown(
        rawText = rawText,
        reason = NotFoundReason.INVALID_QUANTITY
    )

internal fun invalidQuantityClause(clauseText: String): InterpretedClause {
    return InterpretedClause(
        clauseText = clauseText,
        intent = invalidQuantityIntent(clauseText)
    )
}

/**
 * Разбор текста пользователя: действие определяется через [ClauseActionResolver],
 * позиции ищутся в [MenuRepository].
 */
class CommandInterpreterImpl(
    private val menuRepository: MenuRepository
) : CommandInterpreter {

    /**
     * Built at construction with a reference to recognize, so batch and single parsing share one
     * repository and one rule set.
     */
    private val batchClauseParser = BatchClauseParser(
        menuRepository = menuRepository,
        recognizeSingle = ::recognize
    )

    override fun recognize(segment: CleanSegment): VoiceCommandIntent {
        val text = segment.text
        if (text.isEmpty()) {
            return unknownNoCommand(text)
        }
        val tokens = TextNormalizer.tokenizeNormalized(text)
        val frame = UtteranceTagger.tagNormalized(text).toClauseFrame()
        return when (ClauseActionResolver.resolve(text, tokens, frame)) {
            ClauseActionType.CLEAR -> VoiceCommandIntent.ClearOrder(rawText = text)
            ClauseActionType.REMOVE_LAST -> VoiceCommandIntent.RemoveLastItem(rawText = text)
            ClauseActionType.REPLACE -> tryRecognizeReplaceItem(text)
            ClauseActionType.REMOVE -> tryRecognizeRemoveItem(text)
            ClauseActionType.DUPLICATE -> VoiceCommandIntent.DuplicateLastItem(rawText = text)
            ClauseActionType.COMPLETE -> VoiceCommandIntent.CompleteOrder(rawText = text)
            ClauseActionType.ADD -> tryRecognizeAddItem(text)
        }
    }

    override fun recognizeAll(segment: CleanSegment): List<InterpretedClause> {
        return batchClauseParser.parse(segment)
    }

    /**
     * The checks run in a fixed order. An unsupported multiplier gives PRODUCT_NOT_FOUND without
     * suggestions, an explicit zero gives INVALID_QUANTITY, and an empty body gives
     * NO_COMMAND_KEYWORDS. The query text is passed on without a menu lookup.
     */
    private fun tryRecognizeRemoveItem(normalizedText: String): VoiceCommandIntent {
        val commandBody = CommandParsingFallbacks.stripLeadingMarker(
            text = normalizedText,
            markers = VoiceCommandLexicon.removeSpecificMarkerPhrasesByLength
        )
        val parsedPayload = parseProductPayload(commandBody)
        if (parsedPayload.containsUnsupportedMultiplier) {
            return unknownProductNotFound(parsedPayload.commandBody, false)
        }
        if (parsedPayload.hasInvalidExplicitQuantity) {
            return invalidQuantityIntent(normalizedText)
        }
        val productQuery = parsedPayload.query
        if (productQuery.isEmpty()) {
            return unknownNoCommand(normalizedText)
        }
        return VoiceCommandIntent.RemoveItemQuery(
            rawText = normalizedText,
            query = productQuery,
            quantity = parsedPayload.quantity.takeIf { parsedPayload.hasExplicitQuantity } ?: -1
        )
    }

    /**
     * Every whitespace-bounded "на" is a candidate split point, so "A на B на C" yields the splits
     * A | B на C and A на B | C.
     */
    private fun tryRecognizeReplaceItem(normalizedText: String): VoiceCommandIntent {
        val commandBody = CommandParsingFallbacks.stripLeadingMarker(
            text = normalizedText,
            markers = VoiceCommandLexicon.replaceMarkerPhrasesByLength
        )
        val normalizedCommandTokens = TextNormalizer.tokenizeNormalized(commandBody)
        if (VoiceQuantityParser.containsUnsupportedMultiplier(normalizedCommandTokens)) {
            return unknownProductNotFound(commandBody, false)
        }
        val splitMatches = CommandParsingConstants.REPLACE_SPLIT_PATTERN.findAll(commandBody).toList()
        // The body is trimmed after the marker is stripped, so "замени на кофе" leaves "на кофе",
        // which has no leading whitespace and does not match here.
        if (splitMatches.isEmpty()) {
            return unknownNoCommand(normalizedText)
        }
        for (splitMatch in splitMatches) {
            // One split with an explicit zero on either side rejects the whole command, even if
            // another split would be valid.
            if (splitHasInvalidQuantity(commandBody, splitMatch)) {
                return invalidQuantityIntent(normalizedText)
            }
        }
        // Splits that produce the same query, added product id and quantities count only once, so
        // they cannot create a false tie.
        val candidates = splitMatches
            .mapNotNull { tryResolveReplaceSplit(commandBody, it) }
            .distinctBy {
                ReplaceIdentity(
                    removedQuery = it.removedQuery,
                    addedProductId = it.addedProduct.id,
                    removedQuantity = it.removedQuantity,
                    addedQuantity = it.addedQuantity
                )
            }

        // The removed side is only ranked: 2 for exact, 1 for ambiguous and 0 for none. The
        // highest rank present wins.
        val bestMatchRank = candidates.maxOfOrNull { it.removedMatchRank } ?: return unknownProductNotFound(commandBody, false)
        val bestCandidates = candidates.filter { it.removedMatchRank == bestMatchRank }
        // If several distinct candidates share the best rank, the command is reported as
        // PRODUCT_NOT_FOUND without suggestions.
        val bestCandidate = bestCandidates.singleOrNull() ?: return unknownProductNotFound(commandBody, false)

        return VoiceCommandIntent.ReplaceItemQuery(
            rawText = normalizedText,
            removedQuery = bestCandidate.removedQuery,
            addedProduct = bestCandidate.addedProduct,
            removedQuantity = bestCandidate.removedQuantity,
            addedQuantity = bestCandidate.addedQuantity
        )
    }

    /**
     * All stacked leading add markers are stripped. An ExactMatch becomes an AddItem carrying the
     * repository's score. Ambiguous candidates become a NeedProductChoice. Weak or missing results
     * become PRODUCT_NOT_FOUND with suggestions allowed.
     */
    private fun tryRecognizeAddItem(normalizedText: String): VoiceCommandIntent {
        val commandBody = CommandParsingFallbacks.stripLeadingAddMarkers(normalizedText)
        val parsedPayload = parseProductPayload(commandBody)
        if (parsedPayload.containsUnsupportedMultiplier) {
            return unknownProductNotFound(parsedPayload.commandBody, true)
        }
        if (parsedPayload.hasInvalidExplicitQuantity) {
            return invalidQuantityIntent(normalizedText)
        }
        // This checks the body, not the query, because the query falls back to the body and is
        // empty only when the body is.
        if (parsedPayload.commandBody.isEmpty()) {
            return unknownNoCommand(normalizedText)
        }

        val menuSearchResult = menuRepository.search(parsedPayload.query)

        return when (menuSearchResult) {
            is MenuSearchResult.ExactMatch -> addItemIntent(
                normalizedText,
                menuSearchResult.item,
                parsedPayload.quantity,
                menuSearchResult.score
            )

            is MenuSearchResult.AmbiguousCandidates -> {
                VoiceCommandIntent.NeedProductChoice(
                    rawText = normalizedText,
                    productName = parsedPayload.query,
                    quantity = parsedPayload.quantity,
                    candidates = menuSearchResult.items
                )
            }

            is MenuSearchResult.WeakCandidates,
            is MenuSearchResult.NotFound -> {
                unknownProductNotFound(parsedPayload.query, true)
            }
        }
    }

    /**
     * range.first and range.last exclude the whole " на " match, whitespace included. The left
     * text is what gets removed and the right text is what gets added. The added side must resolve
     * to an exact item or the split is dropped, while the removed side keeps its query text and
     * only records a rank.
     */
    private fun tryResolveReplaceSplit(
        commandBody: String,
        splitMatch: MatchResult
    ): ResolvedReplace? {
        val fromTextRaw = commandBody.substring(0, splitMatch.range.first)
        val toTextRaw = commandBody.substring(splitMatch.range.last + 1)
        val fromPayload = parseProductPayload(TextNormalizer.collapseWhitespace(fromTextRaw))
        val toPayload = parseProductPayload(TextNormalizer.collapseWhitespace(toTextRaw))
        val removedProductQuery = fromPayload.query
        if (removedProductQuery.isEmpty()) {
            return null
        }

        val addedProduct = toPayload.query.let { addProductQuery ->
            resolveProductQueryForReplace(
                repository = menuRepository,
                query = addProductQuery
            ).exactItem
        } ?: return null
        val removedResolution = resolveProductQueryForReplace(
            repository = menuRepository,
            query = removedProductQuery
        )

        return ResolvedReplace(
            removedQuery = removedProductQuery,
            addedProduct = addedProduct,
            removedQuantity = fromPayload.quantity.takeIf { fromPayload.hasExplicitQuantity } ?: -1,
            addedQuantity = toPayload.quantity.takeIf { toPayload.hasExplicitQuantity } ?: -1,
            removedMatchRank = removedResolution.rank
        )
    }

    /**
     * Slices the body exactly as tryResolveReplaceSplit does, but only looks for an explicit zero
     * quantity on either side.
     */
    private fun splitHasInvalidQuantity(
        commandBody: String,
        splitMatch: MatchResult
    ): Boolean {
        val fromTokens = TextNormalizer.tokenizeNormalized(
            TextNormalizer.collapseWhitespace(commandBody.substring(0, splitMatch.range.first))
        )
        val toTokens = TextNormalizer.tokenizeNormalized(
            TextNormalizer.collapseWhitespace(commandBody.substring(splitMatch.range.last + 1))
        )
        return VoiceQuantityParser.hasInvalidExplicitQuantity(fromTokens) ||
            VoiceQuantityParser.hasInvalidExplicitQuantity(toTokens)
    }

    /**
     * The quantity comes from leading or trailing tokens, and the query is the body without them.
     * If stripping leaves only blanks, the whole body becomes the query. An explicit quantity that
     * parses to 0 marks the payload invalid.
     */
    private fun parseProductPayload(commandBody: String): ParsedProductPayload {
        val normalizedCommandBody = TextNormalizer.collapseWhitespace(commandBody)
        val normalizedCommandTokens = TextNormalizer.tokenizeNormalized(normalizedCommandBody)
        val quantity = VoiceQuantityParser.extractPrefixOrSuffixQuantityFromTokens(normalizedCommandTokens)
        val hasExplicitQuantity = VoiceQuantityParser.hasExplicitPrefixOrSuffixQuantityTokens(normalizedCommandTokens)
        val query = VoiceQuantityParser
            .stripPrefixOrSuffixQuantity(normalizedCommandBody)
            .ifBlank { normalizedCommandBody }
        return ParsedProductPayload(
            commandBody = normalizedCommandBody,
            query = query,
            quantity = quantity,
            hasExplicitQuantity = hasExplicitQuantity,
            hasInvalidExplicitQuantity = hasExplicitQuantity && quantity == 0,
            containsUnsupportedMultiplier = VoiceQuantityParser.containsUnsupportedMultiplier(normalizedCommandTokens)
        )
    }

    private fun exactMatchItemOrNull(searchResult: MenuSearchResult): MenuItem? {
        return when (searchResult) {
            is MenuSearchResult.ExactMatch -> searchResult.item
            is MenuSearchResult.AmbiguousCandidates,
            is MenuSearchResult.WeakCandidates,
            is MenuSearchResult.NotFound -> null
        }
    }

    /**
     * An exact normalized name is tried before the repository's general search. Only an exact hit
     * from either step yields an item.
     */
    private fun resolveProductQueryForReplace(
        repository: MenuRepository,
        query: String
    ): ProductQueryResolution {
        val exactNameMatch = repository.findExactNameMatchNormalized(query)
        if (exactNameMatch != null) {
            return ProductQueryResolution(
                exactItem = exactNameMatch,
                rank = EXACT_PRODUCT_MATCH_RANK
            )
        }

        return when (val searchResult = repository.search(query)) {
            is MenuSearchResult.ExactMatch -> {
                ProductQueryResolution(
                    exactItem = searchResult.item,
                    rank = EXACT_PRODUCT_MATCH_RANK
                )
            }

            is MenuSearchResult.AmbiguousCandidates -> {
                ProductQueryResolution(
                    exactItem = null,
                    rank = AMBIGUOUS_PRODUCT_MATCH_RANK
                )
            }

            is MenuSearchResult.WeakCandidates,
            is MenuSearchResult.NotFound -> {
                ProductQueryResolution(
                    exactItem = null,
                    rank = NO_PRODUCT_MATCH_RANK
                )
            }
        }
    }

    private data class ParsedProductPayload(
        val commandBody: String,
        val query: String,
        val quantity: Int,
        val hasExplicitQuantity: Boolean,
        val hasInvalidExplicitQuantity: Boolean,
        val containsUnsupportedMultiplier: Boolean
    )

    /**
     * Compares the added product by id rather than by the whole MenuItem.
     */
    private data class ReplaceIdentity(
        val removedQuery: String,
        val addedProductId: String,
        val removedQuantity: Int,
        val addedQuantity: Int
    )

    private data class ResolvedReplace(
        val removedQuery: String,
        val addedProduct: MenuItem,
        val removedQuantity: Int,
        val addedQuantity: Int,
        val removedMatchRank: Int
    )

    private data class ProductQueryResolution(
        val exactItem: MenuItem?,
        val rank: Int
    )

    private fun unknownNoCommand(rawText: String): VoiceCommandIntent.Unknown {
        return VoiceCommandIntent.Unknown(
            rawText = rawText,
            reason = NotFoundReason.NO_COMMAND_KEYWORDS
        )
    }

    /**
     * The add path passes true; the remove and replace paths pass false.
     */
    private fun unknownProductNotFound(rawText: String, allowsProductSuggestions: Boolean): VoiceCommandIntent.Unknown {
        return VoiceCommandIntent.Unknown(
            rawText = rawText,
            reason = NotFoundReason.PRODUCT_NOT_FOUND,
            allowsProductSuggestions = allowsProductSuggestions
        )
    }

    /**
     * A higher value means a better match of the removed query. maxOfOrNull in
     * tryRecognizeReplaceItem relies on this order.
     */
    private companion object {
        const val NO_PRODUCT_MATCH_RANK = 0
        const val AMBIGUOUS_PRODUCT_MATCH_RANK = 1
        const val EXACT_PRODUCT_MATCH_RANK = 2
    }
}
