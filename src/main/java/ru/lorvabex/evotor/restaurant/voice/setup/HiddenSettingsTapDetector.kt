/*
 * Counts taps and returns true once the required number arrive within a window measured from the
 * first tap of the current run. A true result clears the count, so the next run starts fresh.
 */
package ru.lorvabex.evotor.restaurant.voice.setup

class HiddenSettingsTapDetector(
    private val requiredTapCount: Int = DEFAULT_REQUIRED_TAP_COUNT,
    private val tapWindowMs: Long = DEFAULT_TAP_WINDOW_MS
) {
    private var firstTapAtMs: Long = 0L
    private var tapCount: Int = 0

    fun registerTap(nowMs: Long): Boolean {
        // A tap more than tapWindowMs after the run's first tap starts a new run. With the
        // defaults, a tap at 10001 ms after the first resets the count to 1.
        if (tapCount == 0 || nowMs - firstTapAtMs > tapWindowMs) {
            firstTapAtMs = nowMs
            tapCount = 1
            return requiredTapCount == 1
        }

        tapCount++

        return if (tapCount >= requiredTapCount) {
            reset()
            true
        } else {
            false
        }
    }

    fun reset() {
        firstTapAtMs = 0L
        tapCount = 0
    }

    companion object {
        private const val DEFAULT_REQUIRED_TAP_COUNT = 10
        private const val DEFAULT_TAP_WINDOW_MS = 10_000L
    }
}
