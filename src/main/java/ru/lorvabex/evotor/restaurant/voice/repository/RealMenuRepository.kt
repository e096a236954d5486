package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.adapter.MenuSnapshot
import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

/**
 * Repository-backed menu search over an already resolved [MenuSnapshot].
 *
 * It implements a local-first retrieval pipeline:
 * - exact normalized name or explicit product synonym
 * - one-token recovery for queries whose single significant token appears in several products
 * - ranked candidates classified as exact, ambiguous or weak
 *
 * The score remains heuristic and deterministic; the final policy decisions (ambiguous vs
 * weak candidates vs exact) are delegated to [MenuSearchScorer].
 */
class RealMenuRepository(
    private val snapshot: MenuSnapshot,
    private val productSynonyms: VoiceProductSynonymsDictionary =
        VoiceProductSynonymsDictionary.Companion.empty
) : MenuRepository {
    /**
     * LRU cache for menu search results.
     *
     * Searching the menu for the same query is deterministic, so we can cache results safely.
     *
     * We cache [MenuSearchResult] because the resolution logic is purely a function of:
     * - menu contents ([snapshot])
     * - synonyms dictionary ([productSynonyms])
     * - query normalization
     */
    private val searchCacheLock = Any()
    /**
     * Access-ordered LinkedHashMap (third argument true), so a cache hit moves the entry to the
     * end and eviction drops the least recently read query. Every access goes through
     * searchCacheLock because even a get reorders the map.
     */
    private val searchCache =
        object : LinkedHashMap<String, MenuSearchResult>(SEARCH_CACHE_SIZE, 0.75f, true) {
            // Called after each put; returning true once size reaches 257 evicts exactly one
            // eldest entry, holding the cache at SEARCH_CACHE_SIZE.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MenuSearchResult>): Boolean {
                return size > SEARCH_CACHE_SIZE
            }
        }

    /**
     * Built once on first use and shared; the scorer and menu both read from it, so it is not
     * rebuilt per query.
     */
    private val searchIndex: MenuSearchIndex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MenuSearchIndex.build(
            snapshot = snapshot,
            productSynonyms = productSynonyms
        )
    }

    private val scorer: MenuSearchScorer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MenuSearchScorer(
            tokenFrequencies = searchIndex.tokenFrequencies
        )
    }

    override fun getMenu(): List<MenuItem> = searchIndex.items

    /**
     * The cache key is the raw query, and the same string is passed as normalized, so callers are
     * expected to pass already normalized text. Two concurrent misses may both compute and store
     * the same result.
     */
    override fun search(query: String): MenuSearchResult {
        // Fast path: deterministic results can be reused.
        val cached = synchronized(searchCacheLock) { searchCache[query] }
        if (cached != null) return cached

        val result = searchInternal(query = query, normalized = query)

        synchronized(searchCacheLock) {
            searchCache[query] = result
        }
        return result
    }

    override fun findExactNameMatchNormalized(normalizedQuery: String): MenuItem? {
        // Returns null both when nothing matches and when several entries share the normalized
        // name, so duplicates never resolve here.
        return searchIndex.exactMatchEntries(normalizedQuery).singleOrNull()?.item
    }

    private fun searchInternal(
        query: String,
        normalized: String,
        limit: Int = DEFAULT_CANDIDATE_LIMIT
    ): MenuSearchResult {
        // An empty query returns the first five menu items as weak candidates rather than
        // NotFound.
        if (normalized.isEmpty()) {
            return MenuSearchResult.WeakCandidates(
                query = query,
                items = getMenu().take(limit)
            )
        }

        val queryProfile = QueryProfile.Companion.from(
            normalized = normalized,
            tokenFrequencies = searchIndex.tokenFrequencies
        )

        val exactNameMatch = searchIndex.exactMatchEntries(normalized).singleOrNull()
        // A single exact name match only wins immediately for queries with at least two
        // significant tokens; one-token queries continue so that several products containing that
        // token can be surfaced as ambiguous.
        if (exactNameMatch != null && queryProfile.significantTokens.size >= 2) {
            return MenuSearchResult.ExactMatch(
                query = query,
                item = exactNameMatch.item,
                score = 1.0f
            )
        }

        // Queries like "а", "и", "как так" are too noisy for retrieval lookup.
        // Keep them as cashier dialog clarification instead of returning unrelated menu items.
        if (!hasSearchableTokens(queryProfile)) {
            // Reached when no significant token is at least three characters long, for example "и"
            // or "как так".
            return MenuSearchResult.NotFound(query)
        }

        val candidates =
            searchIndex.candidateEntries(queryProfile.significantTokens)
                .asSequence()
                .map { entry ->
                    scorer.evaluateEntry(entry, queryProfile)
                }
                .sortedWith(scorer.rankedCandidateComparator())
                .toList()
        // Non-null only when the query has exactly one significant token.
        val dominantToken = queryProfile.significantTokens.singleOrNull()

        // For single-token queries (for example "эспрессо"), only candidates whose surfaces
        // contain exactly that token are taken into account here.
        val prefixRecoveryCandidates = dominantToken
            ?.let { token ->
                candidates
                    .filter { candidate ->
                        candidate.entry.searchSurfaces.any { surface ->
                            surface.significantTokens.contains(token)
                        }
                    }
                    .take(limit)
            }
            .orEmpty()

        // If short query maps to multiple concrete products, ask a follow-up question
        // instead of silently choosing one by score.
        if (prefixRecoveryCandidates.size > 1) {
            return MenuSearchResult.AmbiguousCandidates(
                query = query,
                items = prefixRecoveryCandidates.map { candidate -> candidate.entry.item }
            )
        }

        // Candidates below 0.46 are dropped before any classification; if none remain, the result
        // is NotFound.
        val filtered = candidates
            .asSequence()
            .filter { it.finalScore >= MenuSearchScorer.MIN_CANDIDATE_SCORE }
            .take(limit)
            .toList()

        if (filtered.isEmpty()) {
            return MenuSearchResult.NotFound(query)
        }

        // Multiple strong exact-name matches are genuinely ambiguous. Ask the cashier to
        // clarify instead of silently choosing the shortest/earliest.
        val exactMatches = filtered.filter { it.isExactNormalizedMatch }
        if (exactMatches.size > 1) {
            // Offers the whole filtered list, not only the exact matches.
            return MenuSearchResult.AmbiguousCandidates(query = query, items = filtered.map { it.entry.item })
        }

        // For partial queries with multiple matching concrete items, ask a follow-up instead of
        // silently leaking any semantic neighbor into the cart.
        val partialSurfaceMatches = filtered.filter { candidate ->
            candidate.entry.searchSurfaces.any { surface ->
                surface.normalized.contains(normalized) ||
                    queryProfile.significantTokens.all { token ->
                        surface.significantTokens.any { token2 -> token == token2 }
                    }
            }
        }

        // If we already found an exact match (strong normalized equality) it should win, even when
        // other items contain the same root token.
        val allowsPartialAmbiguity = queryProfile.significantTokens.size > 1 && exactMatches.isNotEmpty()
        // Partial ambiguity is suppressed only for multi-token queries that also have an exact
        // normalized match; otherwise two or more partial surface matches produce a clarification.
        if (!allowsPartialAmbiguity && partialSurfaceMatches.size > 1) {
            return MenuSearchResult.AmbiguousCandidates(query = query, items = partialSurfaceMatches.map { it.entry.item })
        }

        // filtered is non-empty here and keeps the scorer's ordering, so first() is the top-ranked
        // candidate and secondBest may be null.
        val best = filtered.first()
        val secondBest = filtered.getOrNull(1)

        return when {
            scorer.shouldPromoteToExactMatch(queryProfile, best, secondBest) -> {
                MenuSearchResult.ExactMatch(
                    query = query,
                    item = best.entry.item,
                    score = best.finalScore.toFloat()
                )
            }

            scorer.shouldReturnAmbiguousCandidates(queryProfile, best, secondBest) -> {
                MenuSearchResult.AmbiguousCandidates(
                    query = query,
                    items = filtered.map { candidate -> candidate.entry.item }
                )
            }

            else -> {
                MenuSearchResult.WeakCandidates(
                    query = query,
                    items = filtered.map { candidate -> candidate.entry.item }
                )
            }
        }
    }

    private fun hasSearchableTokens(queryProfile: QueryProfile): Boolean {
        return queryProfile.significantTokens.any { token ->
            token.length >= MIN_SEARCHABLE_TOKEN_LENGTH
        }
    }

    private companion object {
        const val DEFAULT_CANDIDATE_LIMIT = 5
        const val MIN_SEARCHABLE_TOKEN_LENGTH = 3

        const val SEARCH_CACHE_SIZE = 256
    }
}
