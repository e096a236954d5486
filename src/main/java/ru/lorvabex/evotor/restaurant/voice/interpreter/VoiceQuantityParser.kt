/*
 * Reads an order quantity from text and strips it off, leaving the rest of the tokens. Every text
 * method first tokenizes through TextNormalizer and then hands the tokens to its token-list
 * overload. The first token is read with loose rules, which take digits, every word in the table,
 * "пара" and "трое". The last token is read with trailing rules, which take digits, strict words
 * and "ноль". The object holds only immutable tables and regexes, so the order of calls does not
 * matter.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/**
 * Centralized source of truth for quantity token parsing.
 *
 * Recognizes loose short quantity atoms and removes a leading or trailing
 * explicit quantity.
 */
object VoiceQuantityParser {

    /**
     * Together with the maximum, this gives the inclusive range 1..10 for strict digit tokens.
     */
    private const val MIN_STRICT_DIGIT = 1
    private const val MAX_STRICT_DIGIT = 10
    /**
     * Because the pattern is used with matches(), it must cover the whole token, such as "x2" or
     * "х2" (Latin or Cyrillic letter).
     */
    private val unsupportedCompactMultiplierPattern = Regex("""(?:x|х)\d+""")
    private val looseQuantityTokenPattern = Regex("""\d+""")

    /**
     * Loose vocabulary; it includes colloquial forms and "ноль", which maps to 0.
     */
    private val looseWordValues: Map<String, Int> = mapOf(
        "ноль" to 0,
        "один" to 1,
        "одна" to 1,
        "одну" to 1,
        "одно" to 1,
        "пара" to 2,
        "пару" to 2,
        "парочку" to 2,
        "два" to 2,
        "две" to 2,
        "три" to 3,
        "трое" to 3,
        "четыре" to 4,
        "пять" to 5,
        "шесть" to 6,
        "семь" to 7,
        "восемь" to 8,
        "девять" to 9,
        "десять" to 10
    )

    /**
     * This is the loose vocabulary without "ноль", "пара", "пару", "парочку" and "трое", so these
     * words never count as strict.
     */
    private val strictSpeechWords: Set<String> = setOf(
        "один",
        "одна",
        "одну",
        "одно",
        "два",
        "две",
        "три",
        "четыре",
        "пять",
        "шесть",
        "семь",
        "восемь",
        "девять",
        "десять"
    )

    /**
     * Returns the first loose quantity token (digits or quantity words) found
     * anywhere in the text, or [default] when there is none.
     */
    fun extractAnyQuantity(text: String, default: Int = 1): Int =
        withNormalizedTokens(text) { tokens -> extractAnyQuantity(tokens, default) }

    /**
     * Tokens are scanned in order and the first one that parses wins: ["суп","2","хлеб","три"]
     * gives 2. An empty list gives default, and a "0" token gives 0.
     */
    fun extractAnyQuantity(normalizedTokens: List<String>, default: Int = 1): Int {
        return normalizedTokens
            .asSequence()
            .mapNotNull(::parseLooseQuantityToken)
            .firstOrNull()
            ?: default
    }

    /**
     * Main item parser.
     *
     * A quantity is interpreted only in an edge position:
     * - prefix quantity: "два сырника", "две груши";
     * - suffix quantity: "омлет два", "млф один".
     */
    fun extractPrefixOrSuffixQuantity(text: String, default: Int = 1): Int =
        withNormalizedTokens(text) { tokens -> extractPrefixOrSuffixQuantityFromTokens(tokens, default) }

    fun extractPrefixOrSuffixQuantityFromTokens(normalizedTokens: List<String>, default: Int = 1): Int {
        // The prefix is checked first, so "два омлет три" gives 2. "пару блинов" gives 2, but
        // "блины пару" gives default, because the last token uses the trailing rules.
        normalizedTokens.firstOrNull()?.let { first ->
            parseLooseQuantityToken(first)?.let { return it }
        }
        normalizedTokens.lastOrNull()?.let { last ->
            parseTrailingExplicitQuantityToken(last)?.let { return it }
        }
        return default
    }

    fun hasExplicitPrefixOrSuffixQuantity(text: String): Boolean =
        withNormalizedTokens(text) { tokens -> hasExplicitPrefixOrSuffixQuantityTokens(tokens) }

    fun hasExplicitPrefixOrSuffixQuantityTokens(normalizedTokens: List<String>): Boolean {
        val hasPrefix = normalizedTokens.firstOrNull()?.let(::isQuantityToken) == true
        // The suffix check uses the same trailing rules as extraction, so a final "пара" or "трое"
        // is not a quantity.
        val hasSuffix = normalizedTokens.lastOrNull()?.let(::parseTrailingExplicitQuantityToken) != null
        return hasPrefix || hasSuffix
    }

    /**
     * This is true only when an edge quantity exists and resolves to 0, as in "ноль омлет" or
     * "омлет 0". Text with no edge quantity resolves to default 1 and is never flagged.
     */
    fun hasInvalidExplicitQuantity(normalizedTokens: List<String>): Boolean =
        hasExplicitPrefixOrSuffixQuantityTokens(normalizedTokens) &&
            extractPrefixOrSuffixQuantityFromTokens(normalizedTokens) == 0

    /**
     * Removes only edge quantity tokens. It does not parse or remove numbers or
     * words hidden inside the dish name.
     */
    fun stripPrefixOrSuffixQuantity(text: String): String =
        withNormalizedTokens(text) { tokens -> stripPrefixOrSuffixQuantityTokens(tokens) }

    fun stripPrefixOrSuffixQuantityTokens(normalizedTokens: List<String>): String {
        val mutableTokens = normalizedTokens.toMutableList()
        // Empty input returns an empty string.
        if (mutableTokens.isEmpty()) return ""

        val first = mutableTokens.firstOrNull()
        // Both edges can be removed: "два омлет три" becomes "омлет". A lone "два" is dropped
        // here, lastOrNull then returns null, and the result is "".
        if (first != null && isQuantityToken(first)) {
            mutableTokens.removeAt(0)
        }

        val last = mutableTokens.lastOrNull()
        if (last?.let(::parseTrailingExplicitQuantityToken) != null) {
            mutableTokens.removeAt(mutableTokens.lastIndex)
        }
        // Kept tokens are joined with single spaces, so the original spacing is not restored.
        return mutableTokens.joinToString(" ")
    }

    fun isQuantityToken(token: String): Boolean = parseLooseQuantityToken(token) != null

    /**
     * This accepts the digits 1..10 or a strict word, and rejects zero, "пара" and numbers above
     * ten.
     */
    fun parseStrictSpeechQuantityToken(token: String): Int? =
        parseStrictDigitQuantityToken(token) ?: parseStrictSpeechWordToken(token)

    fun isStrictSpeechQuantityToken(token: String): Boolean = parseStrictSpeechQuantityToken(token) != null

    /**
     * Detects multiplier forms such as "салат x2" or "салат x 2".
     */
    fun containsUnsupportedMultiplier(tokens: List<String>): Boolean {
        // There are two forms: one compact token like "x2", or a lone "x"/"х" followed by a
        // separate token.
        return tokens.indices.any { index ->
            val token = tokens[index]
            if (unsupportedCompactMultiplierPattern.matches(token)) {
                return@any true
            }
            if (token != "x" && token != "х") {
                return@any false
            }
            // The next token must be all digits, so "x два" does not match. At the last index,
            // getOrNull yields null and the result is false.
            tokens.getOrNull(index + 1)?.matches(looseQuantityTokenPattern) == true
        }
    }

    private fun parseLooseQuantityToken(token: String): Int? {
        // The word table is checked before the digit parser.
        return looseWordValues[token] ?: parseNonNegativeDigitQuantityToken(token)
    }

    private fun parseTrailingExplicitQuantityToken(token: String): Int? {
        return parseNonNegativeDigitQuantityToken(token) ?: parseTrailingSpeechWordToken(token)
    }

    private fun parseStrictSpeechWordToken(token: String): Int? {
        val value = looseWordValues[token] ?: return null
        return value.takeIf { token in strictSpeechWords }
    }

    private fun parseTrailingSpeechWordToken(token: String): Int? {
        val value = looseWordValues[token] ?: return null
        return when {
            token == "ноль" -> value
            token in strictSpeechWords -> value
            else -> null
        }
    }

    private fun parseNonNegativeDigitQuantityToken(token: String): Int? {
        // Negative numbers and digit strings too large for Int both give null.
        return token.toIntOrNull()?.takeIf { it >= 0 }
    }

    private fun parseStrictDigitQuantityToken(token: String): Int? {
        // 1 until 11 is the same range as 1..10.
        return token.toIntOrNull()?.takeIf { value -> value in MIN_STRICT_DIGIT until MAX_STRICT_DIGIT + 1 }
    }

    private fun <T> withNormalizedTokens(text: String, block: (List<String>) -> T): T {
        // Both the text overloads and the token overloads therefore see identical tokens.
        return block(TextNormalizer.tokenize(text))
    }
}
