/*
 * Chooses non-overlapping spans over token positions with the highest total score: dp fills the
 * best score for each prefix, then a walk back from the last token collects the items behind it.
 */
package ru.lorvabex.evotor.restaurant.voice.util

fun <T> selectBestCoverage(
    items: List<T>,
    tokenCount: Int,
    start: (T) -> Int,
    endExclusive: (T) -> Int,
    score: (T) -> Double,
): List<T> {
    if (items.isEmpty()) return emptyList()

    // dp[i] is the best total score over the first i tokens, picked[i] the item ending at i (-1 if none)
    val dp = DoubleArray(tokenCount + 1)
    val picked = IntArray(tokenCount + 1) { -1 }

    for (position in 1..tokenCount) {
        dp[position] = dp[position - 1]

        for ((index, item) in items.withIndex()) {
            // Only items ending exactly at this position are tried, and zero-length items are
            // skipped.
            if (endExclusive(item) != position || start(item) == position) continue

            val candidate = dp[start(item)] + score(item)
            // Strict > keeps the earlier choice on ties; e.g. [0,2) scoring 1 then [1,3) scoring
            // 1.5 gives dp[3]=1.5 with only the second item kept.
            if (candidate > dp[position]) {
                dp[position] = candidate
                picked[position] = index
            }
        }
    }

    val selected = mutableListOf<T>()
    var currentPosition = tokenCount

    while (currentPosition > 0) {
        val selectedIndex = picked[currentPosition]
        if (selectedIndex == -1) {
            currentPosition -= 1
            continue
        }

        val item = items[selectedIndex]
        selected.add(item)
        currentPosition = start(item)
    }

    return selected.reversed()
}
