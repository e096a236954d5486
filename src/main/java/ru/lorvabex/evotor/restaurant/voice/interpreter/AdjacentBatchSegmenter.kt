/*
 * Splits a run of product names spoken back to back, with no delimiters, into several add-item
 * clauses. It does this by depth-first search over token boundaries, looking up each candidate
 * segment in the menu through a small LRU cache. split must consume every token: with no strict
 * quantity token it runs one fuzzy search, otherwise it runs prefix-quantity and suffix-quantity
 * searches and keeps a path only if one clearly wins. splitPartially tolerates skipped noise
 * tokens and ambiguous segments that become product-choice clauses, then merges a trailing
 * one-token choice into the preceding item when the catalog confirms it. Both entry points share
 * prepareAdjacentBatchTokens, the segment-query builders and the search cache, and report Overflow
 * when no complete path fits but one reaching the five-product limit does.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.repository.MenuRepository
import ru.lorvabex.evotor.restaurant.voice.repository.MenuSearchResult
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

// Разбирает несколько слитных product-сегментов, идущих подряд без разделителей.
internal class AdjacentBatchSegmenter(
    private val menuRepository: MenuRepository
) {
    // LRU-кэш результатов поиска по границам сегментов.
    private val searchCache = object : LinkedHashMap<String, CachedSearchResult>(
        MATCH_CACHE_SIZE,
        0.75f,
        true
    ) {
        // With access order enabled by the third constructor argument, every get moves an entry to
        // the end, so the eldest entry is the least recently used one; returning true after a put
        // evicts it, capping the map at MATCH_CACHE_SIZE entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedSearchResult>): Boolean {
            return size > MATCH_CACHE_SIZE
        }
    }

    // Делит фразу целиком на несколько товаров без пропуска токенов.
    fun split(tagged: TaggedUtterance): SplitResult {
        // A null result means the phrase has separators, replacements or non-add commands, so this
        // splitter does not apply.
        val normalizedTokens = prepareAdjacentBatchTokens(tagged) ?: return SplitResult.NoMatch
        // Eight tokens at most keeps the exhaustive search, which tries up to four token lengths
        // and several quantity readings per position, small.
        if (normalizedTokens.isEmpty() || normalizedTokens.size > MAX_TOTAL_TOKENS) {
            return SplitResult.NoMatch
        }

        // The presence of any strict quantity token decides whether only the fuzzy reading is
        // tried or both quantity placements are.
        val hasExplicitQuantity = normalizedTokens.any(VoiceQuantityParser::isStrictSpeechQuantityToken)
        if (!hasExplicitQuantity) {
            // Fuzzy mode builds only linear queries, so every segment here gets quantity 1.
            return when (val fuzzyResult = splitWithMode(normalizedTokens, BatchMode.FUZZY)) {
                is ModeResult.Match -> SplitResult.Match(clausesFromPath(fuzzyResult.path))
                ModeResult.NoMatch -> SplitResult.NoMatch
                ModeResult.Overflow -> SplitResult.Overflow
            }
        }

        // Both readings are needed because a number between two names may belong to either. For
        // [soup, two, tea], prefix reading gives soup×1 and tea×2, while suffix reading gives
        // soup×2 and tea×1.
        val prefixResult = splitWithMode(normalizedTokens, BatchMode.PREFIX_QUANTITY)
        val suffixResult = splitWithMode(normalizedTokens, BatchMode.SUFFIX_QUANTITY)
        // A mode that produced NoMatch or Overflow contributes null, so the other mode's path can
        // win alone.
        val unambiguousBestPath = chooseUnambiguousBestPath(
            (prefixResult as? ModeResult.Match)?.path,
            (suffixResult as? ModeResult.Match)?.path
        )

        return when {
            unambiguousBestPath != null -> SplitResult.Match(clausesFromPath(unambiguousBestPath))
            // Overflow is reported only when no clear full path exists and at least one mode hit
            // the product limit with good scores.
            prefixResult is ModeResult.Overflow || suffixResult is ModeResult.Overflow -> SplitResult.Overflow
            else -> SplitResult.NoMatch
        }
    }

    // Выделяет устойчивые сегменты слитной фразы, допуская пропуск нескольких токенов.
    fun splitPartially(tagged: TaggedUtterance): SplitResult {
        // Same guards as split, so both entry points reject the same phrases before searching.
        val normalizedTokens = prepareAdjacentBatchTokens(tagged) ?: return SplitResult.NoMatch
        if (normalizedTokens.isEmpty() || normalizedTokens.size > MAX_TOTAL_TOKENS) {
            return SplitResult.NoMatch
        }
        // A multiplier form the parser flags as unsupported makes the whole phrase unusable here,
        // since skipping it would drop a quantity silently.
        if (VoiceQuantityParser.containsUnsupportedMultiplier(normalizedTokens)) {
            return SplitResult.NoMatch
        }

        // The partial search may leave up to MAX_SKIPPED_TOKENS tokens unread and may include
        // ambiguous segments.
        val best = findBestPartialPath(normalizedTokens)
        val bestPath = best.bestPath
        if (bestPath != null) {
            // Partial segments already carry finished clauses, either add-item or need-choice, so
            // no conversion step is needed.
            val clauses = bestPath.matches.map { match -> match.clause }
            return SplitResult.Match(absorbTrailingResidualChoices(clauses))
        }
        // Reached only when no path covered the end of the phrase but one stopped at the product
        // limit.
        if (best.bestOverflowPath != null) {
            return SplitResult.Overflow
        }
        return SplitResult.NoMatch
    }

    // Преобразует найденный путь последовательных сегментов в clause-ы добавления.
    private fun clausesFromPath(path: MatchPath): List<InterpretedClause> {
        // Each segment becomes one add clause carrying its own text, item, quantity and match
        // score, in spoken order.
        return path.matches.map { match ->
            addItemClause(
                clauseText = match.clauseText,
                item = match.item,
                quantity = match.quantity,
                matchScore = match.score
            )
        }
    }

    // Запускает сбор целиком последовательных сегментов для одной стратегии мультипликатора.
    private fun splitWithMode(tokens: List<String>, mode: BatchMode): ModeResult {
        // Quantity modes need at least a number plus two names, so a two-token phrase cannot use
        // them.
        if (tokens.size < mode.minTotalTokens) return ModeResult.NoMatch

        val pathSearchResult = findBestPath(tokens, mode)
        pathSearchResult.bestPath?.let { bestPath ->
            if (bestPath.matches.size < MIN_PRODUCTS) return ModeResult.NoMatch
            // A prefix or suffix path built only from plain linear segments is the fuzzy reading,
            // so it is not accepted as evidence for a quantity mode.
            if (mode.requiresExplicitQuantity && bestPath.explicitQuantityCount == 0) return ModeResult.NoMatch
            // Averaging stops one strong segment from carrying a weak one. For example, 0.90 and
            // 0.95 average 0.925, below 0.93, so the path is rejected.
            if (bestPath.averageScore < MIN_AVERAGE_SCORE) return ModeResult.NoMatch
            return ModeResult.Match(bestPath)
        }

        // The overflow path is checked only when no full path was found, and it must meet the same
        // average threshold.
        pathSearchResult.bestOverflowPath?.let { overflowPath ->
            if (overflowPath.averageScore >= MIN_AVERAGE_SCORE) {
                return ModeResult.Overflow
            }
        }
        return ModeResult.NoMatch
    }

    // Возвращает путь только при явном преимуществе.
    private fun chooseUnambiguousBestPath(firstPath: MatchPath?, secondPath: MatchPath?): MatchPath? {
        // With only one mode matched, that path wins without comparison.
        if (firstPath == null) return secondPath
        if (secondPath == null) return firstPath
        // A lead of more than AMBIGUITY_SCORE_MARGIN wins. Totals of 1.90 and 1.84 differ by 0.06,
        // so the first wins; 1.90 and 1.86 fall back to counting explicit quantities.
        if (firstPath.isClearlyBetterThan(secondPath)) return firstPath
        if (secondPath.isClearlyBetterThan(firstPath)) return secondPath

        // При равенстве выигрывает путь, начинающийся с продукта без количества.
        if (firstPath.prefersLeadingPlainProductOver(secondPath)) return firstPath
        if (secondPath.prefersLeadingPlainProductOver(firstPath)) return secondPath
        // Null means the two readings cannot be told apart, and the caller then reports Overflow
        // or NoMatch instead of guessing.
        return null
    }

    // Ищет полное разбиение с максимальной суммарной уверенностью без автоматического угадывания.
    private fun findBestPath(tokens: List<String>, mode: BatchMode): PathSearchResult<MatchPath> {
        // These locals are captured and updated by the nested functions below.
        var bestPath: MatchPath? = null
        var bestOverflowPath: MatchPath? = null
        // One mutable stack is shared by the whole recursion. A candidate is pushed before
        // descending and popped after, so current always holds the segments of the path being
        // explored.
        val current = mutableListOf<SegmentMatch>()

        fun considerCurrentPath(totalScore: Float, explicitQuantityCount: Int) {
            // A single product is not a batch, so one-segment paths are never recorded.
            if (current.size < MIN_PRODUCTS) return
            // Snapshots the stack with toList, because current keeps changing after this candidate
            // is stored.
            val candidate = MatchPath(
                matches = current.toList(),
                totalScore = totalScore,
                explicitQuantityCount = explicitQuantityCount
            )
            // The comparison is strict, so among equally good paths the first one found is kept.
            if (bestPath == null || candidate.isBetterThan(bestPath!!)) {
                bestPath = candidate
            }
        }

        fun considerOverflowPath(totalScore: Float, explicitQuantityCount: Int) {
            if (current.size < MIN_PRODUCTS) return
            val candidate = MatchPath(
                matches = current.toList(),
                totalScore = totalScore,
                explicitQuantityCount = explicitQuantityCount
            )
            if (bestOverflowPath == null || candidate.isBetterThan(bestOverflowPath!!)) {
                bestOverflowPath = candidate
            }
        }

        fun search(
            index: Int,
            productCount: Int,
            totalScore: Float,
            explicitQuantityCount: Int
        ) {
            // Reaching the end index means every token was consumed by some segment.
            if (index == tokens.size) {
                considerCurrentPath(totalScore, explicitQuantityCount)
                return
            }
            // A path with MAX_PRODUCTS segments and tokens still unread cannot be extended. It is
            // kept only as an overflow candidate and is never returned as a match.
            if (productCount >= MAX_PRODUCTS) {
                // Более глубокие продолжения хранятся лишь отдельным пределом overflow.
                considerOverflowPath(totalScore, explicitQuantityCount)
                return
            }

            // Candidates cover every segment length and quantity placement allowed by the mode
            // from this index.
            val candidates = buildCandidates(tokens, index, mode)
            candidates.forEach { candidate ->
                // Не разрешаем повторять один и тот же товар подряд из-за чтения
                // одной позиции на нескольких границах.
                if (current.lastOrNull()?.item?.id == candidate.item.id) return@forEach
                current.add(candidate)
                search(
                    index = candidate.endExclusive,
                    productCount = productCount + 1,
                    totalScore = totalScore + candidate.score,
                    explicitQuantityCount = explicitQuantityCount + if (candidate.hasExplicitQuantity) 1 else 0
                )
                // Backtracks by popping the candidate pushed above before trying the next one.
                current.removeAt(current.lastIndex)
            }
        }

        // The search starts at token 0 with no products, no score and no explicit quantities.
        search(
            index = 0,
            productCount = 0,
            totalScore = 0f,
            explicitQuantityCount = 0
        )
        return PathSearchResult(
            bestPath = bestPath,
            bestOverflowPath = bestOverflowPath
        )
    }

    // Строит допустимые интерпретации одного сегмента с явным и неявным мультипликатором.
    private fun buildCandidates(
        tokens: List<String>,
        startIndex: Int,
        mode: BatchMode
    ): List<SegmentMatch> {
        // Неоднозначные сегменты здесь не используются.
        val candidates = mutableListOf<SegmentMatch>()
        // Only confident resolutions become candidates; ambiguous ones are dropped, so split never
        // asks the user to choose.
        forEachResolvedQuery(
            tokens = tokens,
            startIndex = startIndex,
            supportedModes = setOf(mode),
            onConfident = { query, match ->
                candidates += SegmentMatch(
                    clauseText = query.clauseText,
                    item = match.item,
                    quantity = query.quantity,
                    score = match.score,
                    endExclusive = query.endExclusive,
                    hasExplicitQuantity = query.hasExplicitQuantity
                )
            },
            onAmbiguous = { _, _ -> }
        )
        return candidates
    }

    // Собирает уверенные и неоднозначные сегменты для частичного разбора.
    private fun buildPartialCandidates(
        tokens: List<String>,
        startIndex: Int
    ): List<PartialSegmentMatch> {
        val candidates = mutableListOf<PartialSegmentMatch>()
        // All three modes are queried together, so one position can offer plain, prefix-quantity
        // and suffix-quantity readings side by side.
        forEachResolvedQuery(
            tokens = tokens,
            startIndex = startIndex,
            supportedModes = PARTIAL_BATCH_MODES,
            onConfident = { query, match ->
                val tokenLength = query.endExclusive - startIndex
                candidates += addPartialSegment(
                    clauseText = query.clauseText,
                    item = match.item,
                    quantity = query.quantity,
                    score = match.score,
                    endExclusive = query.endExclusive,
                    hasExplicitQuantity = query.hasExplicitQuantity,
                    tokenLength = tokenLength
                )
                candidates += buildExtendedSameProductCandidates(
                    tokens = tokens,
                    startIndex = startIndex,
                    baseQuery = query,
                    baseMatch = match
                )
            },
            onAmbiguous = { query, items ->
                val tokenLength = query.endExclusive - startIndex
                candidates += needChoicePartialSegment(
                    clauseText = query.clauseText,
                    productQuery = query.productQuery,
                    quantity = query.quantity,
                    candidates = items,
                    endExclusive = query.endExclusive,
                    hasExplicitQuantity = query.hasExplicitQuantity,
                    tokenLength = tokenLength
                )
            }
        )
        return candidates
    }

    // Добирает длинное слитное название в рамках последовательной границы.
    private fun buildExtendedSameProductCandidates(
        tokens: List<String>,
        startIndex: Int,
        baseQuery: SegmentQuery,
        baseMatch: QueryResolution.Confident
    ): List<PartialSegmentMatch> {
        // Only a plain one-token product query can be extended; quantity readings and multi-token
        // queries already define their own boundaries.
        if (baseQuery.hasExplicitQuantity || baseQuery.productTokenCount != 1) {
            return emptyList()
        }

        val baseName = TextNormalizer.tokenize(baseMatch.item.name)
        // The item's name must have at least three tokens, so there is room to read more of it
        // than the first word.
        if (baseName.size < MIN_EXTENDABLE_PRODUCT_TOKENS) {
            return emptyList()
        }

        val candidates = mutableListOf<PartialSegmentMatch>()
        var currentQuery = baseQuery.productQuery
        // Ends run from two tokens after the start to at most four. For a three-word item matched
        // by its first token, the query grows to two tokens and then three, while the phrase has
        // enough tokens.
        val maxEnd = minOf(tokens.size, startIndex + MAX_TOKENS_PER_PRODUCT)
        for (end in (startIndex + baseQuery.productTokenCount + 1)..maxEnd) {
            currentQuery = appendToken(currentQuery, tokens[end - 1])
            // An extension is kept only while the catalog still points to the base item, by exact
            // match or as first candidate. It reuses the base score and quantity.
            if (searchResult(currentQuery).keepsLeadingProduct(baseMatch.item.id)) {
                candidates += addPartialSegment(
                    clauseText = currentQuery,
                    item = baseMatch.item,
                    quantity = baseQuery.quantity,
                    score = baseMatch.score,
                    endExclusive = end,
                    hasExplicitQuantity = false,
                    tokenLength = end - startIndex
                )
            }
        }
        return candidates
    }

    // Формирует все статические границы для указанных режимов мультипликатора.
    private fun buildSegmentQueries(
        tokens: List<String>,
        startIndex: Int,
        supportedModes: Set<BatchMode>
    ): List<SegmentQuery> {
        val queries = mutableListOf<SegmentQuery>()

        // Plain readings with quantity 1 are always generated, whatever the mode.
        collectLinearQueries(
            tokens = tokens,
            productStartIndex = startIndex,
            initialClauseText = "",
            quantity = 1,
            hasExplicitQuantity = false,
            queries = queries
        )

        if (BatchMode.PREFIX_QUANTITY in supportedModes) {
            // A strict quantity at the start position becomes a prefix. The product then begins
            // one token later, and the clause text starts with the quantity token.
            val prefixQuantity = VoiceQuantityParser.parseStrictSpeechQuantityToken(tokens[startIndex])
            if (prefixQuantity != null) {
                collectLinearQueries(
                    tokens = tokens,
                    productStartIndex = startIndex + 1,
                    initialClauseText = tokens[startIndex],
                    quantity = prefixQuantity,
                    hasExplicitQuantity = true,
                    queries = queries
                )
            }
        }

        if (BatchMode.SUFFIX_QUANTITY in supportedModes) {
            // Suffix readings place the quantity after one to four product tokens.
            collectSuffixQuantityQueries(tokens, startIndex, queries)
        }

        return queries
    }

    // Заполняет линейные запросы в free-режим или после префиксного количества.
    private fun collectLinearQueries(
        tokens: List<String>,
        productStartIndex: Int,
        initialClauseText: String,
        quantity: Int,
        hasExplicitQuantity: Boolean,
        queries: MutableList<SegmentQuery>
    ) {
        // Nothing is produced when a prefix quantity is the last token, because no product words
        // follow it.
        if (productStartIndex >= tokens.size) return

        // Each query extends the previous one by a token. For [a, b, c] from index 0 this yields
        // "a" ending at 1, "a b" ending at 2 and "a b c" ending at 3.
        val maxEnd = minOf(tokens.size, productStartIndex + MAX_TOKENS_PER_PRODUCT)
        var clauseText = initialClauseText
        var productQuery = ""
        for (end in (productStartIndex + 1)..maxEnd) {
            val token = tokens[end - 1]
            productQuery = appendToken(productQuery, token)
            clauseText = appendToken(clauseText, token)
            // endExclusive includes any prefix quantity token, while productTokenCount counts only
            // product words.
            queries += segmentQuery(
                clauseText = clauseText,
                productQuery = productQuery,
                quantity = quantity,
                endExclusive = end,
                hasExplicitQuantity = hasExplicitQuantity,
                productTokenCount = end - productStartIndex
            )
        }
    }

    // Заполняет границы, где количество стоит после названия сегмента.
    private fun collectSuffixQuantityQueries(
        tokens: List<String>,
        startIndex: Int,
        queries: MutableList<SegmentQuery>
    ) {
        // The quantity must sit within four tokens after the start and cannot lie past the last
        // token; a start at the last index yields nothing.
        val maxQuantityIndex = minOf(tokens.lastIndex, startIndex + MAX_TOKENS_PER_PRODUCT)
        var prefix = tokens[startIndex]
        for (quantityIndex in (startIndex + 1)..maxQuantityIndex) {
            val quantityToken = tokens[quantityIndex]
            val quantity = VoiceQuantityParser.parseStrictSpeechQuantityToken(quantityToken)
            // For [tea, green, 2] from 0, "green" is not a quantity, then "2" is, giving product
            // "tea green", clause "tea green 2", end 3 and two product tokens.
            if (quantity != null) {
                queries += segmentQuery(
                    clauseText = appendToken(prefix, quantityToken),
                    productQuery = prefix,
                    quantity = quantity,
                    endExclusive = quantityIndex + 1,
                    hasExplicitQuantity = true,
                    productTokenCount = quantityIndex - startIndex
                )
            }
            // Every token examined is appended, including a quantity token that was used, so a
            // later quantity can treat it as part of a longer product.
            prefix = appendToken(prefix, quantityToken)
        }
    }

    /**
     * Bundles the boundary data into a SegmentQuery so the collectors share one construction
     * point.
     */
    private fun segmentQuery(
        clauseText: String,
        productQuery: String,
        quantity: Int,
        endExclusive: Int,
        hasExplicitQuantity: Boolean,
        productTokenCount: Int
    ): SegmentQuery {
        return SegmentQuery(
            clauseText = clauseText,
            productQuery = productQuery,
            quantity = quantity,
            endExclusive = endExclusive,
            hasExplicitQuantity = hasExplicitQuantity,
            productTokenCount = productTokenCount
        )
    }

    private fun appendToken(phrase: String, token: String): String {
        // Joins with a single space; an empty phrase yields the token alone, so no leading space
        // appears.
        return if (phrase.isEmpty()) token else "$phrase $token"
    }

    // Кэширует точный и нечёткий поиск для повторно встречающихся границ.
    private fun searchResult(query: String): CachedSearchResult {
        // On a miss both the exact normalized lookup and the ranked search run once and are stored
        // together; a hit also refreshes the entry's recency in the access-ordered map.
        return searchCache[query] ?: CachedSearchResult(
            exactNormalizedItem = menuRepository.findExactNameMatchNormalized(query),
            rawResult = menuRepository.search(query)
        ).also { cachedResult ->
            searchCache[query] = cachedResult
        }
    }

    private fun resolveQuery(query: SegmentQuery): QueryResolution {
        // The cache key is the product text alone, so readings that differ only in quantity or
        // clause text share one catalog lookup.
        return searchResult(query.productQuery).resolve(
            query = query.productQuery,
            productTokenCount = query.productTokenCount
        )
    }

    // Переиспользует правила exact/fuzzy/ambiguous для обычного и partial-разбора.
    private inline fun forEachResolvedQuery(
        tokens: List<String>,
        startIndex: Int,
        supportedModes: Set<BatchMode>,
        onConfident: (SegmentQuery, QueryResolution.Confident) -> Unit,
        onAmbiguous: (SegmentQuery, List<MenuItem>) -> Unit
    ) {
        // Being inline, the callbacks can append to the caller's local candidate list. NoMatch
        // queries are dropped silently.
        buildSegmentQueries(tokens, startIndex, supportedModes).forEach { query ->
            when (val match = resolveQuery(query)) {
                is QueryResolution.Confident -> onConfident(query, match)
                is QueryResolution.Ambiguous -> onAmbiguous(query, match.items)
                QueryResolution.NoMatch -> Unit
            }
        }
    }

    private fun hasCandidateWithinLookahead(tokens: List<String>, startIndex: Int): Boolean {
        // Start positions from startIndex through startIndex + 2 are probed, clipped to the last
        // token.
        val lastStart = minOf(tokens.lastIndex, startIndex + MAX_SKIP_LOOKAHEAD - 1)
        // An index past the end of the phrase offers nothing to skip towards.
        if (startIndex > lastStart) return false
        return (startIndex..lastStart).any { index ->
            buildPartialCandidates(tokens, index).isNotEmpty()
        }
    }

    // Ищет путь с минимальным шумом между ясными, затем неоднозначными сегментами.
    private fun findBestPartialPath(tokens: List<String>): PathSearchResult<PartialMatchPath> {
        // The best and overflow locals are shared with the nested functions, as in findBestPath.
        var bestPath: PartialMatchPath? = null
        var bestOverflowPath: PartialMatchPath? = null
        val current = mutableListOf<PartialSegmentMatch>()

        fun considerCurrentPath(
            skippedTokens: Int,
            ambiguousCount: Int,
            consumedTokens: Int,
            totalScore: Float
        ) {
            if (current.isEmpty()) return
            // Один сегмент без пропущенных токенов ничего не добавляет к обычному разбору.
            if (current.size == 1 && skippedTokens == 0) return
            val candidate = PartialMatchPath(
                matches = current.toList(),
                skippedTokens = skippedTokens,
                ambiguousCount = ambiguousCount,
                consumedTokens = consumedTokens,
                totalScore = totalScore
            )
            if (bestPath == null || candidate.isBetterThan(bestPath!!)) {
                bestPath = candidate
            }
        }

        fun considerOverflowPath(
            skippedTokens: Int,
            ambiguousCount: Int,
            consumedTokens: Int,
            totalScore: Float
        ) {
            // Overflow candidates need two segments, like the full-path search, even though a full
            // partial path may have one.
            if (current.size < MIN_PRODUCTS) return
            val candidate = PartialMatchPath(
                matches = current.toList(),
                skippedTokens = skippedTokens,
                ambiguousCount = ambiguousCount,
                consumedTokens = consumedTokens,
                totalScore = totalScore
            )
            if (bestOverflowPath == null || candidate.isBetterThan(bestOverflowPath!!)) {
                bestOverflowPath = candidate
            }
        }

        fun search(
            index: Int,
            skipped: Int,
            ambiguous: Int,
            consumed: Int,
            totalScore: Float
        ) {
            if (index == tokens.size) {
                considerCurrentPath(skipped, ambiguous, consumed, totalScore)
                return
            }

            // Segments, not tokens, are limited here. Five segments with tokens left go to the
            // overflow result.
            if (current.size >= MAX_PRODUCTS) {
                considerOverflowPath(skipped, ambiguous, consumed, totalScore)
                return
            }

            // Because isBetterThan is strict, the sort order also decides which of several equally
            // ranked paths is kept: the one explored first.
            buildPartialCandidates(tokens, index)
                // Сначала перебираем более надёжные и более длинные сегменты.
                .sortedWith(PARTIAL_SEGMENT_MATCH_COMPARATOR)
                .forEach { candidate ->
                    current += candidate
                    search(
                        index = candidate.endExclusive,
                        skipped = skipped,
                        ambiguous = ambiguous + if (
                            candidate.kind == PartialSegmentKind.AMBIGUOUS
                        ) {
                            1
                        } else 0,
                        consumed = consumed + candidate.tokenLength,
                        totalScore = totalScore + candidate.score
                    )
                    current.removeAt(current.lastIndex)
                }

            val remainingTokens = tokens.size - index

            // Пропускаем один токен шума; иначе отбрасываем весь оставшийся хвост,
            // если это позволяет лимит пропусков.
            if (
                skipped < MAX_SKIPPED_TOKENS &&
                (hasCandidateWithinLookahead(tokens, index + 1) || current.isNotEmpty())
            ) {
                // A noise token is skipped only while fewer than three have been skipped and
                // either a segment can start within the next three positions or a segment was
                // already found. For [um, tea, coffee], "um" is skipped because "tea" can start at
                // index 1.
                search(
                    index = index + 1,
                    skipped = skipped + 1,
                    ambiguous = ambiguous,
                    consumed = consumed,
                    totalScore = totalScore
                )
            } else if (current.isNotEmpty() && skipped + remainingTokens <= MAX_SKIPPED_TOKENS) {
                search(
                    index = tokens.size,
                    skipped = skipped + remainingTokens,
                    ambiguous = ambiguous,
                    consumed = consumed,
                    totalScore = totalScore
                )
            }
        }

        search(
            index = 0,
            skipped = 0,
            ambiguous = 0,
            consumed = 0,
            totalScore = 0f
        )
        return PathSearchResult(
            bestPath = bestPath,
            bestOverflowPath = bestOverflowPath
        )
    }

    private fun absorbTrailingResidualChoices(
        clauses: List<InterpretedClause>
    ): List<InterpretedClause> {
        // Fewer than two clauses leaves no pair to merge.
        if (clauses.size < 2) return clauses
        val result = mutableListOf<InterpretedClause>()
        var index = 0
        while (index < clauses.size) {
            val current = clauses[index]
            val next = clauses.getOrNull(index + 1)
            // Only an add clause followed directly by a need-choice clause whose product name is a
            // single normalized token is a merge candidate.
            val addIntent = current.intent as? VoiceCommandIntent.AddItem
            val choiceIntent = next?.intent as? VoiceCommandIntent.NeedProductChoice
            if (
                next != null &&
                addIntent != null &&
                choiceIntent != null &&
                TextNormalizer.tokenizeNormalized(choiceIntent.productName).size == 1
            ) {
                // The joined text of both clauses is searched as one name, through the same cache.
                val combinedText = appendToken(current.clauseText, next.clauseText)
                val searchResult = searchResult(combinedText)
                val leadingTokenCount = TextNormalizer.tokenizeNormalized(current.clauseText).size
                val hasStableMultiTokenName = leadingTokenCount >= 2
                val leadingKeepsItem = searchResult.keepsLeadingProduct(addIntent.matchedProduct.id)
                // A merge happens when the catalog still points to the add clause's item for the
                // joined text, and either that result is an exact match or the add clause text had
                // two or more tokens. For "green tea" followed by a choice on "large", "green tea
                // large" replaces both if its top result is still the same tea.
                if (
                    leadingKeepsItem &&
                    (searchResult.rawResult is MenuSearchResult.ExactMatch || hasStableMultiTokenName)
                ) {
                    // The merged clause keeps the first clause's quantity and score, and the
                    // choice clause is consumed by the jump of two.
                    result += addItemClause(
                        clauseText = combinedText,
                        item = addIntent.matchedProduct,
                        quantity = addIntent.quantity,
                        matchScore = addIntent.matchScore
                    )
                    index += 2
                    continue
                }
            }
            // Clauses that do not merge pass through unchanged and in order.
            result += current
            index += 1
        }
        return result
    }

    private fun addPartialSegment(
        clauseText: String,
        item: MenuItem,
        quantity: Int,
        score: Float,
        endExclusive: Int,
        hasExplicitQuantity: Boolean,
        tokenLength: Int
    ): PartialSegmentMatch {
        // Wraps a confident add clause with the metadata the partial search ranks on.
        return PartialSegmentMatch(
            clause = addItemClause(
                clauseText = clauseText,
                item = item,
                quantity = quantity,
                matchScore = score
            ),
            endExclusive = endExclusive,
            kind = PartialSegmentKind.CONFIDENT,
            score = score,
            tokenLength = tokenLength,
            hasExplicitQuantity = hasExplicitQuantity
        )
    }

    private fun needChoicePartialSegment(
        clauseText: String,
        productQuery: String,
        quantity: Int,
        candidates: List<MenuItem>,
        endExclusive: Int,
        hasExplicitQuantity: Boolean,
        tokenLength: Int
    ): PartialSegmentMatch {
        // Ambiguous segments get the fixed AMBIGUOUS_SEGMENT_SCORE, which still adds to the path
        // total but stays below any confident threshold.
        return PartialSegmentMatch(
            clause = InterpretedClause(
                clauseText = clauseText,
                intent = VoiceCommandIntent.NeedProductChoice(
                    clauseText,
                    productQuery,
                    quantity,
                    candidates
                )
            ),
            endExclusive = endExclusive,
            kind = PartialSegmentKind.AMBIGUOUS,
            score = AMBIGUOUS_SEGMENT_SCORE,
            tokenLength = tokenLength,
            hasExplicitQuantity = hasExplicitQuantity
        )
    }

    // Адаптирует общую классификацию к безопасной зоне старта слитного добавления.
    private fun prepareAdjacentBatchTokens(tagged: TaggedUtterance): List<String>? {
        // Phrases with no tokens or with a frame that fails canUseAdjacentBatch are rejected
        // before any catalog lookup.
        val frame = tagged.toClauseFrame()
        if (tagged.tokens.isEmpty() || !canUseAdjacentBatch(frame)) {
            return null
        }

        // Tokens before this boundary, covered by leading add-command and filler roles, are
        // dropped from segmentation.
        val startIndex = tagged.leadingSpanBoundary(LEADING_ADJACENT_BATCH_ROLES)

        // Управляющие фразы между продуктовыми фрагментами или особые операции корзины
        // передаются строгому clause-parser'у: multi-token сегментация не определяет их границы.
        val hasInnerCommandSpan = frame.commandSpans.any { span ->
            span.role != UtteranceSpanRole.COMMAND_ADD || span.startToken >= startIndex
        }
        // Only add commands lying wholly before the start boundary are allowed. Any other command,
        // or an add command inside the product area, hands the phrase to the clause parser.
        if (hasInnerCommandSpan) {
            return null
        }

        // Segmentation works on normalized tokens from the boundary onward.
        return tagged.normalizedTokens.drop(startIndex)
    }

    // Допускает только фразу с командами добавления, без разделителей и замен.
    private fun canUseAdjacentBatch(frame: ParsedClauseFrame): Boolean {
        // Explicit delimiters mean the phrase already has clause boundaries, so adjacent
        // segmentation is not needed.
        if (frame.delimiterSpans.isNotEmpty()) {
            return false
        }
        if (frame.replaceSeparatorSpans.isNotEmpty()) {
            return false
        }
        return frame.hasOnlyAddCommands()
    }

    // Определяет допустимые позиции количества и минимальную evidence для стратегии.
    private enum class BatchMode(
        val minTotalTokens: Int,
        val requiresExplicitQuantity: Boolean
    ) {
        /**
         * Two one-token names are the shortest fuzzy batch.
         */
        FUZZY(
            minTotalTokens = 2,
            requiresExplicitQuantity = false
        ),
        /**
         * A number plus two names is the shortest phrase with an explicit quantity.
         */
        PREFIX_QUANTITY(
            minTotalTokens = 3,
            requiresExplicitQuantity = true
        ),
        SUFFIX_QUANTITY(
            minTotalTokens = 3,
            requiresExplicitQuantity = true
        )
    }

    // Описывает ещё не принятое решение о положении количества.
    private data class SegmentQuery(
        val clauseText: String,
        val productQuery: String,
        val quantity: Int,
        val endExclusive: Int,
        val hasExplicitQuantity: Boolean,
        val productTokenCount: Int
    )

    // Хранит уверенное совпадение одного сегмента.
    private data class SegmentMatch(
        val clauseText: String,
        val item: MenuItem,
        val quantity: Int,
        val score: Float,
        val endExclusive: Int,
        val hasExplicitQuantity: Boolean
    )

    // Выделяет сегменты, которые можно разрешить детерминированно.
    private sealed class QueryResolution {
        /**
         * A confident resolution carries the item and its score, which feeds the path totals.
         */
        data class Confident(
            val item: MenuItem,
            val score: Float
        ) : QueryResolution()

        data class Ambiguous(
            val items: List<MenuItem>
        ) : QueryResolution()

        object NoMatch : QueryResolution()
    }

    // Хранит результаты каталога для одной нормализованной границы между словами.
    private data class CachedSearchResult(
        val exactNormalizedItem: MenuItem?,
        val rawResult: MenuSearchResult
    ) {
        // Переводит результат поиска в решение для сегмента.
        fun resolve(query: String, productTokenCount: Int): QueryResolution {
            // An exact normalized name match is trusted only for queries of two or more tokens and
            // gets the top score of 1.
            if (productTokenCount >= 2) {
                exactNormalizedItem?.let { item ->
                    return QueryResolution.Confident(item, 1f)
                }
            }

            // Ambiguity takes precedence over a fuzzy match when the product text has at least
            // three characters and the search returned two or more candidates.
            if (query.length >= MIN_AMBIGUOUS_QUERY_LENGTH) {
                (rawResult as? MenuSearchResult.AmbiguousCandidates)
                    ?.takeIf { candidate -> candidate.items.size >= MIN_PRODUCTS }
                    ?.let { candidate ->
                        return QueryResolution.Ambiguous(candidate.items)
                    }
            }

            // Only an ExactMatch raw result can become confident; any other result type means
            // NoMatch here.
            val exactMatch = rawResult as? MenuSearchResult.ExactMatch
                ?: return QueryResolution.NoMatch
            // A query longer than the item's own name is rejected. A three-token query matching a
            // two-word item would swallow a neighbour's word.
            if (productTokenCount > TextNormalizer.tokenize(exactMatch.item.name).size) {
                return QueryResolution.NoMatch
            }

            // One-token queries need 0.88 and longer ones 0.86.
            val minimumScore = if (productTokenCount == 1) {
                MIN_SINGLE_TOKEN_SCORE
            } else {
                MIN_MULTI_TOKEN_SCORE
            }
            if (exactMatch.score < minimumScore) {
                return QueryResolution.NoMatch
            }
            return QueryResolution.Confident(
                item = exactMatch.item,
                score = exactMatch.score
            )
        }

        // Проверяет, что расширенный запрос по-прежнему ведёт к тому же товару.
        fun keepsLeadingProduct(expectedProductId: String): Boolean {
            // An exact match must be the expected item itself; candidate lists must rank it first;
            // NotFound never qualifies.
            return when (val result = rawResult) {
                is MenuSearchResult.ExactMatch -> result.item.id == expectedProductId
                is MenuSearchResult.AmbiguousCandidates -> result.items
                    .firstOrNull()
                    ?.id == expectedProductId
                is MenuSearchResult.WeakCandidates -> result.items
                    .firstOrNull()
                    ?.id == expectedProductId
                is MenuSearchResult.NotFound -> false
            }
        }
    }

    // Описывает итог построения пути для конкретной стратегии.
    private sealed class ModeResult {
        /**
         * Match wraps the accepted path; the NoMatch and Overflow objects carry no data.
         */
        data class Match(
            val path: MatchPath
        ) : ModeResult()

        object NoMatch : ModeResult()

        object Overflow : ModeResult()
    }

    // Хранит полный путь последовательных сегментов.
    private data class MatchPath(
        val matches: List<SegmentMatch>,
        val totalScore: Float,
        val explicitQuantityCount: Int
    ) {
        /**
         * matches holds at least two segments here, because paths are only built from two segments
         * up, so the division is never by zero.
         */
        val averageScore: Float
            get() = totalScore / matches.size

        // Более сильный путь сначала максимизирует суммарную уверенность, затем
        // количество явных количеств, затем предпочитает меньше сегментов.
        fun isBetterThan(other: MatchPath): Boolean {
            return when {
                totalScore != other.totalScore -> totalScore > other.totalScore
                explicitQuantityCount != other.explicitQuantityCount -> {
                    explicitQuantityCount > other.explicitQuantityCount
                }
                matches.size != other.matches.size -> matches.size < other.matches.size
                else -> false
            }
        }

        // У пути должно быть явное преимущество в доверии, а не только чуть выше сумма.
        fun isClearlyBetterThan(other: MatchPath): Boolean {
            // The margin check runs in both directions, so a path trailing by more than the margin
            // is never called better, even with more explicit quantities.
            if (totalScore - other.totalScore > AMBIGUITY_SCORE_MARGIN) return true
            if (other.totalScore - totalScore > AMBIGUITY_SCORE_MARGIN) return false
            return when {
                explicitQuantityCount != other.explicitQuantityCount -> {
                    explicitQuantityCount > other.explicitQuantityCount
                }
                else -> false
            }
        }

        // Если первая интерпретация начинается обычным product-сегментом,
        // а вторая — сегментом с количеством, предпочитается первая.
        fun prefersLeadingPlainProductOver(other: MatchPath): Boolean {
            // An empty match list counts as not starting with a quantity, because of the
            // equals-true comparison.
            val firstStartsWithQuantity = matches.firstOrNull()?.hasExplicitQuantity == true
            val secondStartsWithQuantity = other.matches.firstOrNull()?.hasExplicitQuantity == true
            return !firstStartsWithQuantity && secondStartsWithQuantity
        }
    }

    // Описывает локально обработанные границы и итоговый сегмент.
    private data class PartialMatchPath(
        val matches: List<PartialSegmentMatch>,
        val skippedTokens: Int,
        val ambiguousCount: Int,
        val consumedTokens: Int,
        val totalScore: Float
    ) {
        // Сравнивает по числу пропусков, затем по покрытию токенов, числу
        // неоднозначностей, сумме score и числу сегментов.
        fun isBetterThan(other: PartialMatchPath): Boolean {
            return when {
                // Skipping fewer tokens always outranks any score difference. A path with one skip
                // loses to one with none, even at a higher total.
                skippedTokens != other.skippedTokens -> skippedTokens < other.skippedTokens
                consumedTokens != other.consumedTokens -> consumedTokens > other.consumedTokens
                ambiguousCount != other.ambiguousCount -> ambiguousCount < other.ambiguousCount
                totalScore != other.totalScore -> totalScore > other.totalScore
                matches.size != other.matches.size -> matches.size < other.matches.size
                else -> false
            }
        }
    }

    // Отделяет надёжные локальные сегменты от сегмента, требующего уточнения позже.
    private data class PartialSegmentMatch(
        val clause: InterpretedClause,
        val endExclusive: Int,
        val kind: PartialSegmentKind,
        val score: Float,
        val tokenLength: Int,
        val hasExplicitQuantity: Boolean
    )

    // Ранг задаёт порядок перебора кандидатов.
    private enum class PartialSegmentKind(val rank: Int) {
        /**
         * Higher rank means the kind is explored earlier once the comparator is reversed.
         */
        CONFIDENT(rank = 2),
        AMBIGUOUS(rank = 1)
    }

    // Лучший полный путь и лучший путь, упёршийся в лимит сегментов.
    private data class PathSearchResult<P>(
        val bestPath: P?,
        val bestOverflowPath: P?
    )

    companion object {
        private const val MIN_PRODUCTS = 2
        private const val MAX_PRODUCTS = 5
        private const val MAX_TOKENS_PER_PRODUCT = 4
        /**
         * This also bounds the partial search, since splitPartially applies the same token limit.
         */
        private const val MAX_TOTAL_TOKENS = 8
        /**
         * Number of start positions probed ahead before a noise token may be skipped.
         */
        private const val MAX_SKIP_LOOKAHEAD = 3
        private const val MAX_SKIPPED_TOKENS = 3
        private const val MATCH_CACHE_SIZE = 256
        /**
         * Measured in characters of the product query, not in tokens.
         */
        private const val MIN_AMBIGUOUS_QUERY_LENGTH = 3
        private const val MIN_SINGLE_TOKEN_SCORE = 0.88f
        private const val MIN_MULTI_TOKEN_SCORE = 0.86f
        private const val MIN_AVERAGE_SCORE = 0.93f
        private const val MIN_EXTENDABLE_PRODUCT_TOKENS = 3
        /**
         * Lower than both confident thresholds, so a confident segment always outscores an
         * ambiguous one.
         */
        private const val AMBIGUOUS_SEGMENT_SCORE = 0.75f
        /**
         * The score gap that counts as a clear win between the prefix and suffix paths.
         */
        private const val AMBIGUITY_SCORE_MARGIN = 0.05f
        /**
         * Roles allowed in the leading span that is dropped before segmentation.
         */
        private val LEADING_ADJACENT_BATCH_ROLES = setOf(
            UtteranceSpanRole.COMMAND_ADD,
            UtteranceSpanRole.FILLER
        )
        private val PARTIAL_BATCH_MODES = setOf(
            BatchMode.FUZZY,
            BatchMode.PREFIX_QUANTITY,
            BatchMode.SUFFIX_QUANTITY
        )
        /**
         * Sorts ascending and then reverses every key, so confident segments come before ambiguous
         * ones, then longer segments, higher scores and explicit quantities first.
         */
        private val PARTIAL_SEGMENT_MATCH_COMPARATOR =
            compareBy<PartialSegmentMatch> { match -> match.kind.rank }
                .thenBy { match -> match.tokenLength }
                .thenBy { match -> match.score }
                .thenBy { match -> match.hasExplicitQuantity }
                .reversed()
    }
}
