/*
 * Scores how well each menu entry matches a parsed query and decides whether the top result is a
 * clear winner or ambiguous. evaluateEntry scores every search surface of an entry and keeps the
 * best one. Each score combines substring checks, greedy token pairing from TokenMatcher and
 * Jaro-Winkler similarity, and is clamped to 0..1, then tagged with a confidence band and a
 * primary source. rankedCandidateComparator orders candidates. The two decision methods take a
 * best and an optional second candidate and test the score gap against a margin chosen by query
 * size and specificity. The token frequency map is only read, when weighting candidate tokens.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import kotlin.math.abs
import kotlin.math.sqrt
import ru.lorvabex.evotor.restaurant.voice.util.VoiceSimilarity

/**
 * Orders bands for tie-breaking so that a higher band wins when scores are equal: HIGH 3, LOW 2,
 * NONE 1.
 */
internal val MenuSearchConfidenceBand.rank: Int
    get() = when (this) {
        MenuSearchConfidenceBand.HIGH -> 3
        MenuSearchConfidenceBand.LOW -> 2
        MenuSearchConfidenceBand.NONE -> 1
    }

/**
 * tokenFrequencies maps a token to a count; candidate tokens are weighted by one over its square
 * root, so common tokens count less in the extra-token ratio.
 */
internal class MenuSearchScorer(
    private val tokenFrequencies: Map<String, Int>,
) {
    /**
     * Keeps the entry's best surface by the same key order as rankedCandidateComparator. An entry
     * with no surfaces yields a 0.0-score NONE candidate marked pure fuzzy, so it ranks no higher
     * than any candidate with a positive score and can never be promoted.
     */
    fun evaluateEntry(
        entry: MenuEntry,
        profile: QueryProfile,
    ): RankedCandidate =
        entry.searchSurfaces
            .map { surface -> evaluateSurface(entry, surface, profile) }
            .reduceOrNull { best, candidate ->
                if (isBetterSurfaceCandidate(candidate = candidate, best = best)) candidate else best
            }
            ?: RankedCandidate(
                entry = entry,
                finalScore = 0.0,
                confidenceBand = MenuSearchConfidenceBand.NONE,
                primarySource = MenuSearchPrimarySource.FUZZY,
                match = TokenMatch.empty(),
                isExactNormalizedMatch = false,
                isPureFuzzy = true,
            )

    /**
     * Returns true only when the best candidate is HIGH and far enough ahead of the runner-up.
     */
    fun shouldPromoteToExactMatch(
        profile: QueryProfile,
        best: RankedCandidate,
        second: RankedCandidate?,
    ): Boolean {
        if (best.confidenceBand != MenuSearchConfidenceBand.HIGH) return false

        // A missing runner-up counts as 0.0 and gets a 0.0 margin, so a lone HIGH candidate passes
        // unless it is pure fuzzy with no matched tokens.
        val secondScore = second?.finalScore ?: 0.0
        val scoreGap = best.finalScore - secondScore
        val averageWeight = profile.averageSignificantWeight

        if (best.isPureFuzzy && best.match.matchedTokens.isEmpty()) return false
        // Queries with at most one significant token refuse promotion whenever any alternative
        // scores 0.72 or more, whatever the gap.
        if (profile.significantTokens.size <= 1 && secondScore >= STRONG_ALTERNATIVE_SCORE) return false
        // Two-token common-word queries (average weight below 0.70) refuse promotion when the
        // runner-up is within 0.12; for example, best 0.92 and second 0.81 is blocked.
        if (profile.significantTokens.size == 2 && averageWeight < LOW_SPECIFICITY_QUERY_WEIGHT && secondScore >= best.finalScore - LOW_SPECIFICITY_MARGIN) {
            return false
        }

        // Worked example: three rare tokens with both candidates CONTAINS, best 0.95 and second
        // 0.86, give a gap of 0.09, which is below the 0.10 margin, so there is no promotion.
        return scoreGap >= promotionMargin(
            profile = profile,
            bestPrimarySource = best.primarySource,
            secondPrimarySource = second?.primarySource,
        )
    }

    /**
     * Reports that the top two are too close to choose between; a pure fuzzy candidate with no
     * matched tokens on either side rules this out.
     */
    fun shouldReturnAmbiguousCandidates(
        profile: QueryProfile,
        best: RankedCandidate,
        second: RankedCandidate?,
    ): Boolean {
        if (second == null) return false
        if (best.isPureFuzzy && best.match.matchedTokens.isEmpty()) return false
        if (second.isPureFuzzy && second.match.matchedTokens.isEmpty()) return false
        // Once the checks above pass, single-token queries treat two non-fuzzy matches as
        // ambiguous whatever their scores.
        if (profile.significantTokens.size <= 1 &&
            best.primarySource != MenuSearchPrimarySource.FUZZY &&
            second.primarySource != MenuSearchPrimarySource.FUZZY
        ) {
            return true
        }

        // Two candidates that each cover at least 85% of the weighted query tokens are ambiguous
        // even with a large score gap.
        if (best.match.tokenCoverage >= HIGH_TOKEN_COVERAGE && second.match.tokenCoverage >= HIGH_TOKEN_COVERAGE) {
            return true
        }

        // Otherwise both must reach at least LOW and sit closer together than the promotion margin
        // used by shouldPromoteToExactMatch.
        return best.confidenceBand != MenuSearchConfidenceBand.NONE &&
            second.confidenceBand != MenuSearchConfidenceBand.NONE &&
            (best.finalScore - second.finalScore) <
            promotionMargin(profile, best.primarySource, second.primarySource)
    }

    /**
     * Best first: higher score, band, token, contiguous and order coverage, then fewer extra
     * tokens, a shorter name, and finally name order.
     */
    fun rankedCandidateComparator(): Comparator<RankedCandidate> {
        return compareByDescending<RankedCandidate> { it.finalScore }
            .thenByDescending { it.confidenceBand.rank }
            .thenByDescending { it.match.tokenCoverage }
            .thenByDescending { it.match.contiguousCoverage }
            .thenByDescending { it.match.orderCoverage }
            .thenBy { it.match.extraTokens.size }
            .thenBy { it.entry.item.name.length }
            .thenBy { it.entry.item.name }
    }

    /**
     * Applies rankedCandidateComparator's key order as a pairwise test, so the surface kept by
     * evaluateEntry is the one that comparator would put first; on a full tie the earlier surface
     * stays.
     */
    private fun isBetterSurfaceCandidate(
        candidate: RankedCandidate,
        best: RankedCandidate,
    ): Boolean {
        return when {
            candidate.finalScore != best.finalScore -> candidate.finalScore > best.finalScore
            candidate.confidenceBand.rank != best.confidenceBand.rank -> {
                candidate.confidenceBand.rank > best.confidenceBand.rank
            }
            candidate.match.tokenCoverage != best.match.tokenCoverage -> {
                candidate.match.tokenCoverage > best.match.tokenCoverage
            }
            candidate.match.contiguousCoverage != best.match.contiguousCoverage -> {
                candidate.match.contiguousCoverage > best.match.contiguousCoverage
            }
            candidate.match.orderCoverage != best.match.orderCoverage -> {
                candidate.match.orderCoverage > best.match.orderCoverage
            }
            candidate.match.extraTokens.size != best.match.extraTokens.size -> {
                candidate.match.extraTokens.size < best.match.extraTokens.size
            }
            candidate.entry.item.name.length != best.entry.item.name.length -> {
                candidate.entry.item.name.length < best.entry.item.name.length
            }
            else -> candidate.entry.item.name < best.entry.item.name
        }
    }

    /**
     * Scores one surface. An exact normalized or squashed match scores 1.0 outright; otherwise
     * weighted parts are summed, penalties are subtracted and the result is clamped to 0..1.
     */
    private fun evaluateSurface(
        entry: MenuEntry,
        surface: SearchSurface,
        profile: QueryProfile,
    ): RankedCandidate {
        val exactNormalizedMatch = surface.normalized == profile.normalized || surface.squashed == profile.squashed
        // Substring and prefix checks are off for exact matches, and a prefix implies containment,
        // so PREFIX_BOOST only ever stacks on CONTAINS_BOOST.
        val containsQuery = !exactNormalizedMatch &&
            (surface.normalized.contains(profile.normalized) || surface.squashed.contains(profile.squashed))
        val prefixQuery = !exactNormalizedMatch &&
            (surface.normalized.startsWith(profile.normalized) || surface.squashed.startsWith(profile.squashed))
        val tokenMatch = matchTokens(profile, surface)
        val fuzzySimilarity = calculateSurfaceFuzzySimilarity(profile, surface, tokenMatch)

        val exactBonus = if (containsQuery) CONTAINS_BOOST else 0.0
        val prefixBonus = if (prefixQuery) PREFIX_BOOST else 0.0
        val tokenCoverageScore = tokenMatch.tokenCoverage * TOKEN_COVERAGE_WEIGHT
        val contiguousCoverageScore = tokenMatch.contiguousCoverage * CONTIGUOUS_COVERAGE_WEIGHT
        val orderCoverageScore = tokenMatch.orderCoverage * ORDER_COVERAGE_WEIGHT
        val fuzzyScore = fuzzySimilarity * fuzzyWeight(tokenMatch.tokenCoverage)
        val missingPenalty = tokenMatch.missingWeightRatio * MISSING_TOKEN_PENALTY_WEIGHT
        val extraPenalty = tokenMatch.extraWeightRatio * EXTRA_TOKEN_PENALTY_WEIGHT
        // Pure fuzzy means no containment and token coverage under 0.35; the same test sets
        // isPureFuzzy below.
        val purePenalty = if (!containsQuery && tokenMatch.tokenCoverage < MIN_MEANINGFUL_TOKEN_COVERAGE) {
            PURE_FUZZY_PENALTY
        } else {
            0.0
        }

        // Example: no containment, token coverage 0.5, contiguous 0.5, order 1.0, fuzzy 0.7 at
        // weight 0.10, missing ratio 0.5 and extra ratio 0.4 give 0.30+0.05+0.08+0.07-0.09-0.088 =
        // 0.322. Full containment with complete coverage already sums past 1.0 before clamping.
        val finalScore = if (exactNormalizedMatch) {
            1.0
        } else {
            (
                exactBonus +
                    prefixBonus +
                    tokenCoverageScore +
                    contiguousCoverageScore +
                    orderCoverageScore +
                    fuzzyScore -
                    missingPenalty -
                    extraPenalty -
                    purePenalty
                ).coerceIn(0.0, 1.0)
        }

        return RankedCandidate(
            entry = entry,
            finalScore = finalScore,
            confidenceBand = confidenceBandFor(profile, tokenMatch, exactNormalizedMatch, containsQuery, finalScore),
            primarySource = when {
                exactNormalizedMatch -> MenuSearchPrimarySource.EXACT
                containsQuery -> MenuSearchPrimarySource.CONTAINS
                tokenMatch.tokenCoverage >= MIN_MEANINGFUL_TOKEN_COVERAGE -> MenuSearchPrimarySource.TOKEN
                else -> MenuSearchPrimarySource.FUZZY
            },
            match = tokenMatch,
            isExactNormalizedMatch = exactNormalizedMatch,
            isPureFuzzy = !containsQuery && tokenMatch.tokenCoverage < MIN_MEANINGFUL_TOKEN_COVERAGE,
        )
    }

    /**
     * Takes the higher of two values: whole-string Jaro-Winkler (normalized or squashed) and the
     * best similarity of any unmatched query token against every surface token, including tokens
     * already paired. With no missing tokens it returns 1.0, so a fully matched query gets the
     * full fuzzy bonus.
     */
    private fun calculateSurfaceFuzzySimilarity(
        profile: QueryProfile,
        surface: SearchSurface,
        tokenMatch: TokenMatch,
    ): Double {
        val fullStringSimilarity = maxOf(
            VoiceSimilarity.jaroWinkler.similarity(profile.normalized, surface.normalized),
            VoiceSimilarity.jaroWinkler.similarity(profile.squashed, surface.squashed),
        )
        val missingTokenSimilarity = if (tokenMatch.missingTokens.isEmpty()) {
            1.0
        } else {
            tokenMatch.missingTokens.maxOf { queryToken ->
                surface.significantTokens.maxOfOrNull { candidateToken ->
                    TokenMatcher.tokenSimilarity(queryToken, candidateToken)
                } ?: 0.0
            }
        }
        return maxOf(fullStringSimilarity, missingTokenSimilarity)
    }

    /**
     * Scores below 0.72 get NONE. A query averaging under 0.70 weight reaches HIGH through an
     * exact match only with at least two tokens, and through containment or coverage only with at
     * least three.
     */
    private fun confidenceBandFor(
        profile: QueryProfile,
        tokenMatch: TokenMatch,
        exactNormalizedMatch: Boolean,
        containsQuery: Boolean,
        finalScore: Double,
    ): MenuSearchConfidenceBand {
        if (finalScore < LOW_CONFIDENCE_SCORE) return MenuSearchConfidenceBand.NONE

        // The 0.70 line sits just under a token seen twice (1/sqrt(2) ≈ 0.707), so a lone token
        // seen once or twice counts as specific, while one seen three times (≈ 0.577) does not.
        val allowContains = profile.significantTokens.size >= 3 || profile.averageSignificantWeight >= LOW_SPECIFICITY_QUERY_WEIGHT
        // Coverage-based HIGH also needs at most 18% missing weight and order coverage of at least
        // 0.66; for example, 2 of 3 tokens in order (0.667) passes.
        val allowCoverage = tokenMatch.tokenCoverage >= HIGH_TOKEN_COVERAGE &&
            tokenMatch.missingWeightRatio <= MAX_HIGH_CONFIDENCE_MISSING_RATIO &&
            tokenMatch.orderCoverage >= MIN_HIGH_CONFIDENCE_ORDER_COVERAGE

        return when {
            exactNormalizedMatch -> {
                if (profile.significantTokens.size >= 2 || profile.averageSignificantWeight >= LOW_SPECIFICITY_QUERY_WEIGHT) {
                    MenuSearchConfidenceBand.HIGH
                } else {
                    MenuSearchConfidenceBand.LOW
                }
            }

            containsQuery && allowContains &&
                tokenMatch.extraWeightRatio <= MAX_HIGH_CONFIDENCE_EXTRA_RATIO &&
                finalScore >= HIGH_CONFIDENCE_SCORE -> {
                MenuSearchConfidenceBand.HIGH
            }

            allowCoverage && finalScore >= HIGH_CONFIDENCE_SCORE && allowContains -> {
                MenuSearchConfidenceBand.HIGH
            }

            else -> MenuSearchConfidenceBand.LOW
        }
    }

    private fun matchTokens(
        profile: QueryProfile,
        surface: SearchSurface,
    ): TokenMatch =
        TokenMatcher.match(
            queryTokens = profile.significantTokens,
            queryTokenWeights = profile.tokenWeights,
            totalQueryWeight = profile.totalSignificantWeight,
            candidateTokens = surface.significantTokens,
            tokenFrequencies = tokenFrequencies,
        )

    /**
     * The lead the best must have over the runner-up is 0.0 with no runner-up, 0.18 for one-token
     * queries, 0.12 for common-word queries, 0.10 when both matched by containment, and 0.06
     * otherwise; earlier branches take precedence.
     */
    private fun promotionMargin(
        profile: QueryProfile,
        bestPrimarySource: MenuSearchPrimarySource,
        secondPrimarySource: MenuSearchPrimarySource?,
    ): Double {
        if (secondPrimarySource == null) return NO_SECOND_CANDIDATE_MARGIN

        return when {
            profile.significantTokens.size <= 1 -> SINGLE_TOKEN_EXACT_MARGIN
            profile.averageSignificantWeight < LOW_SPECIFICITY_QUERY_WEIGHT -> LOW_SPECIFICITY_MARGIN
            bestPrimarySource == MenuSearchPrimarySource.CONTAINS &&
                secondPrimarySource == MenuSearchPrimarySource.CONTAINS -> CONTAINS_FAMILY_MARGIN
            else -> DEFAULT_EXACT_MARGIN
        }
    }

    /**
     * MIN_CANDIDATE_SCORE is the only non-private threshold here, so code outside this class can
     * read it.
     */
    companion object {
        private const val LOW_CONFIDENCE_SCORE = 0.72
        private const val HIGH_CONFIDENCE_SCORE = 0.88
        const val MIN_CANDIDATE_SCORE = 0.46
        private const val HIGH_TOKEN_COVERAGE = 0.85
        private const val MAX_HIGH_CONFIDENCE_MISSING_RATIO = 0.18
        private const val MAX_HIGH_CONFIDENCE_EXTRA_RATIO = 0.28
        private const val MIN_HIGH_CONFIDENCE_ORDER_COVERAGE = 0.66
        private const val MIN_MEANINGFUL_TOKEN_COVERAGE = 0.35
        private const val STRONG_ALTERNATIVE_SCORE = 0.72
        private const val LOW_SPECIFICITY_QUERY_WEIGHT = 0.70
        private const val DEFAULT_EXACT_MARGIN = 0.06
        private const val CONTAINS_FAMILY_MARGIN = 0.10
        private const val LOW_SPECIFICITY_MARGIN = 0.12
        private const val SINGLE_TOKEN_EXACT_MARGIN = 0.18
        private const val NO_SECOND_CANDIDATE_MARGIN = 0.0
        private const val CONTAINS_BOOST = 0.18
        private const val PREFIX_BOOST = 0.04
        private const val TOKEN_COVERAGE_WEIGHT = 0.60
        private const val CONTIGUOUS_COVERAGE_WEIGHT = 0.10
        private const val ORDER_COVERAGE_WEIGHT = 0.08
        private const val HIGH_COVERAGE_FUZZY_WEIGHT = 0.15
        private const val MID_COVERAGE_FUZZY_WEIGHT = 0.10
        private const val LOW_COVERAGE_FUZZY_WEIGHT = 0.04
        private const val MISSING_TOKEN_PENALTY_WEIGHT = 0.18
        private const val EXTRA_TOKEN_PENALTY_WEIGHT = 0.22
        private const val PURE_FUZZY_PENALTY = 0.18
    }

    /**
     * Fuzzy similarity weighs more when tokens already match: 0.15 at 85% coverage or more, 0.10
     * from 35%, and 0.04 below that.
     */
    private fun fuzzyWeight(tokenCoverage: Double): Double =
        when {
            tokenCoverage >= HIGH_TOKEN_COVERAGE -> HIGH_COVERAGE_FUZZY_WEIGHT
            tokenCoverage >= MIN_MEANINGFUL_TOKEN_COVERAGE -> MID_COVERAGE_FUZZY_WEIGHT
            else -> LOW_COVERAGE_FUZZY_WEIGHT
        }

    /**
     * Pairs query tokens with candidate tokens and measures how much of the query is covered, how
     * contiguously and in what order.
     */
    internal object TokenMatcher {
        private const val MIN_SIGNIFICANT_TOKEN_SIMILARITY = 0.80
        private const val CONTAINS_TOKEN_SIMILARITY = 0.96
        private const val MIN_CONTAINS_TOKEN_LENGTH = 3
        private const val MIN_FUZZY_TOKEN_LENGTH = 3

        fun match(
            queryTokens: List<String>,
            queryTokenWeights: Map<String, Double>,
            totalQueryWeight: Double,
            candidateTokens: List<String>,
            tokenFrequencies: Map<String, Int>,
        ): TokenMatch {
            // With no significant query tokens nothing is paired and the empty match is returned.
            if (queryTokens.isEmpty()) return TokenMatch.empty()

            // Each candidate token can be paired at most once. Pairing is greedy in query order,
            // so an earlier query token can claim a candidate that a later token would have
            // matched better.
            val usedIndexes = BooleanArray(candidateTokens.size)
            val matchedPairs = buildList {
                queryTokens.forEachIndexed { queryIndex, queryToken ->
                    var bestIndex = -1
                    var bestToken: String? = null
                    // From 0.0 similarity and Int.MAX_VALUE length difference, the first candidate
                    // passing the 0.80 threshold always becomes the provisional best.
                    var bestSimilarity = 0.0
                    var bestLengthDifference = Int.MAX_VALUE

                    candidateTokens.forEachIndexed { candidateIndex, candidateToken ->
                        if (usedIndexes[candidateIndex]) return@forEachIndexed

                        val similarity = tokenSimilarity(queryToken, candidateToken)
                        if (similarity < MIN_SIGNIFICANT_TOKEN_SIMILARITY) return@forEachIndexed

                        val lengthDifference = abs(candidateToken.length - queryToken.length)
                        if (isBetterTokenMatch(
                                similarity = similarity,
                                lengthDifference = lengthDifference,
                                candidateIndex = candidateIndex,
                                bestSimilarity = bestSimilarity,
                                bestLengthDifference = bestLengthDifference,
                                bestCandidateIndex = bestIndex,
                            )
                        ) {
                            bestToken = candidateToken
                            bestIndex = candidateIndex
                            bestSimilarity = similarity
                            bestLengthDifference = lengthDifference
                        }
                    }

                    val matchedToken = bestToken
                    if (matchedToken != null) {
                        add(
                            TokenPair(
                                queryToken = queryToken,
                                queryIndex = queryIndex,
                                candidateToken = matchedToken,
                                candidateIndex = bestIndex,
                                similarity = bestSimilarity,
                            ),
                        )
                        usedIndexes[bestIndex] = true
                    }
                }
            }

            // The divisor is at least 1.0, so when the query weights sum below 1 coverage cannot
            // reach 1; for example, one token of weight 0.5 matched exactly gives 0.5.
            val safeTotalQueryWeight = totalQueryWeight.coerceAtLeast(1.0)
            val tokenCoverage = matchedPairs.sumOf { pair ->
                queryTokenWeight(pair.queryToken, queryTokenWeights) * pair.similarity
            }
                .div(safeTotalQueryWeight)
                .coerceIn(0.0, 1.0)
            val matchedQueryIndices = matchedPairs.map { it.queryIndex }.toSet()
            // Missing tokens are tracked by position, so a repeated query token paired once still
            // counts as missing for its other occurrence.
            val missingTokens = queryTokens.filterIndexed { queryIndex, _ -> queryIndex !in matchedQueryIndices }
            val missingWeightRatio = missingTokens.sumOf { queryTokenWeight(it, queryTokenWeights) }
                .div(safeTotalQueryWeight)
                .coerceIn(0.0, 1.0)
            // Extra weight is the unpaired candidate tokens' inverse-square-root weight over all
            // candidate weight, so unmatched common words cost less than unmatched rare ones.
            val extraTokens = candidateTokens.filterIndexed { candidateIndex, _ -> !usedIndexes[candidateIndex] }
            val extraWeightRatio = extraTokens.sumOf { candidateTokenWeight(it, tokenFrequencies) }
                .div(candidateTokens.sumOf { candidateTokenWeight(it, tokenFrequencies) }.coerceAtLeast(1.0))
                .coerceIn(0.0, 1.0)
            // Candidate positions listed in query order feed both order measures. For example,
            // positions [2, 0, 1] give an increasing run of 2 and a contiguous run of 2, so both
            // coverages are 2/3.
            val candidateSequence = matchedPairs.sortedBy { it.queryIndex }.map { it.candidateIndex }
            // Flooring the count at 1 keeps the division defined when nothing matched; both
            // coverages are then 0.0.
            val matchedTokenCount = matchedPairs.size.coerceAtLeast(1)
            val orderCoverage = longestIncreasingSubsequenceLength(candidateSequence)
                .toDouble()
                .div(matchedTokenCount.toDouble())
            val contiguousCoverage = longestContiguousCoverage(
                candidateIndexSequence = candidateSequence,
                matchedTokenCount = matchedTokenCount,
            )

            return TokenMatch(
                matchedTokens = matchedPairs.map { it.queryToken },
                missingTokens = missingTokens,
                extraTokens = extraTokens,
                tokenCoverage = tokenCoverage,
                orderCoverage = orderCoverage.coerceIn(0.0, 1.0),
                contiguousCoverage = contiguousCoverage.coerceIn(0.0, 1.0),
                missingWeightRatio = missingWeightRatio,
                extraWeightRatio = extraWeightRatio,
            )
        }

        /**
         * Finds the strictly increasing subsequence length in O(n log n). tails[k] holds the
         * smallest last value of any increasing run of length k+1, so the size of tails is the
         * answer even though its contents are not a real subsequence.
         */
        internal fun longestIncreasingSubsequenceLength(sequence: List<Int>): Int {
            if (sequence.isEmpty()) return 0
            val tails = mutableListOf<Int>()

            sequence.forEach { value ->
                // Binary search for the first tail that is not less than value.
                var index = 0
                var high = tails.size
                while (index < high) {
                    val middle = (index + high) / 2
                    if (tails[middle] < value) {
                        index = middle + 1
                    } else {
                        high = middle
                    }
                }
                // A value above every tail extends the longest run; otherwise it lowers an
                // existing tail, and an equal value replaces rather than extends, which keeps the
                // count strict.
                if (index == tails.size) {
                    tails += value
                } else {
                    tails[index] = value
                }
            }

            return tails.size
        }

        /**
         * Only steps of exactly +1 extend a run, so descending positions such as [3, 2, 1] score 1
         * out of 3.
         */
        internal fun longestContiguousCoverage(
            candidateIndexSequence: List<Int>,
            matchedTokenCount: Int,
        ): Double {
            if (candidateIndexSequence.isEmpty() || matchedTokenCount == 0) return 0.0

            var currentRun = 1
            var bestRun = 1
            for (index in 1 until candidateIndexSequence.size) {
                currentRun = if (candidateIndexSequence[index] == candidateIndexSequence[index - 1] + 1) {
                    currentRun + 1
                } else {
                    1
                }
                bestRun = maxOf(bestRun, currentRun)
            }

            return bestRun.toDouble() / matchedTokenCount.toDouble()
        }

        /**
         * Identical tokens score 1.0. Tokens of at least 3 characters where one contains the other
         * score 0.96, and other pairs of 3+ characters use Jaro-Winkler. Shorter tokens match only
         * when identical.
         */
        internal fun tokenSimilarity(
            queryToken: String,
            candidateToken: String,
        ): Double =
            when {
                queryToken == candidateToken -> 1.0
                queryToken.length >= MIN_CONTAINS_TOKEN_LENGTH &&
                    candidateToken.length >= MIN_CONTAINS_TOKEN_LENGTH &&
                    (candidateToken.contains(queryToken) || queryToken.contains(candidateToken)) ->
                    CONTAINS_TOKEN_SIMILARITY

                queryToken.length >= MIN_FUZZY_TOKEN_LENGTH &&
                    candidateToken.length >= MIN_FUZZY_TOKEN_LENGTH ->
                    VoiceSimilarity.jaroWinkler.similarity(queryToken, candidateToken)

                else -> 0.0
            }

        /**
         * Rarer tokens weigh more: frequency 1 gives 1.0 and 4 gives 0.5, while zero or negative
         * counts are treated as 1.
         */
        internal fun inverseSqrtWeight(frequency: Int): Double =
            1.0 / sqrt(frequency.coerceAtLeast(1).toDouble())

        private fun queryTokenWeight(
            token: String,
            queryTokenWeights: Map<String, Double>,
        ): Double = queryTokenWeights[token] ?: 1.0

        /**
         * Tokens absent from the frequency map weigh 1.0, the same as a token seen once.
         */
        private fun candidateTokenWeight(
            token: String,
            tokenFrequencies: Map<String, Int>,
        ): Double = inverseSqrtWeight(tokenFrequencies[token] ?: 1)

        /**
         * Prefers higher similarity, then a closer length, then the lower candidate index, so
         * among equal matches the first one found stays.
         */
        private fun isBetterTokenMatch(
            similarity: Double,
            lengthDifference: Int,
            candidateIndex: Int,
            bestSimilarity: Double,
            bestLengthDifference: Int,
            bestCandidateIndex: Int,
        ): Boolean =
            similarity > bestSimilarity ||
                (similarity == bestSimilarity && lengthDifference < bestLengthDifference) ||
                (
                    similarity == bestSimilarity &&
                        lengthDifference == bestLengthDifference &&
                        candidateIndex < bestCandidateIndex
                    )

        /**
         * One accepted pairing with both positions, used for the coverage sums and the order
         * measures.
         */
        private data class TokenPair(
            val queryToken: String,
            val queryIndex: Int,
            val candidateToken: String,
            val candidateIndex: Int,
            val similarity: Double,
        )
    }
}
