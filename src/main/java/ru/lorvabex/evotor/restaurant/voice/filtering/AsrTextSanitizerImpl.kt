/*
 * Cleans recognized speech text by normalizing it with TextNormalizer and then stripping known
 * interjections from the start, one after another, while each is followed by a space. It returns
 * the remaining text, or null when nothing is left. Interjections are tried longest first, so a
 * longer phrase wins over its own prefix.
 */
package ru.lorvabex.evotor.restaurant.voice.filtering

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

class AsrTextSanitizerImpl : AsrTextSanitizer {

    override fun sanitize(text: String): String? {
        val normalizedText = TextNormalizer.normalize(text)
        if (normalizedText.isEmpty()) return null
        return stripLeadingInterjections(normalizedText)
    }

    private fun stripLeadingInterjections(text: String): String? {
        var currentIndex = 0
        while (currentIndex < text.length) {
            // Only the first remaining word is tested. If no interjection starts there, the rest
            // is returned. For example, "ну ну чай" strips "ну" twice and returns "чай".
            val matchingInterjection = SORTED_INTERJECTIONS.firstOrNull { interjection ->
                interjection.length <= text.length - currentIndex &&
                    text.regionMatches(
                        thisOffset = currentIndex,
                        other = interjection,
                        otherOffset = 0,
                        length = interjection.length,
                        ignoreCase = false
                    )
            } ?: return text.substring(currentIndex).trimStart()

            val wordStart = currentIndex
            currentIndex += matchingInterjection.length
            // An interjection that fills the whole text, or the whole rest of it, leaves nothing,
            // so the result is null.
            if (currentIndex >= text.length) return null
            // Междометие оказалось лишь началом слова: слово оставляем целиком
            if (text[currentIndex] != ' ') return text.substring(wordStart)
            while (currentIndex < text.length && text[currentIndex] == ' ') {
                currentIndex += 1
            }
            if (currentIndex >= text.length) return null
        }

        return null
    }

    companion object {
        private val INTERJECTIONS = arrayOf(
            "э",
            "ээ",
            "эээ",
            "м",
            "мм",
            "ммм",
            "ннн",
            "ну",
            "а",
            "а…",
            "блин",
            "я думаю",
            "погоди",
            "секунду",
            "слушай",
            "короче",
            "не записывай",
            "потом",
            "спасибо",
            "пожалуйста"
        )

        /**
         * Sorting is stable, so "эээ" is tried before "ээ" and "э", and phrases of equal length
         * keep their list order.
         */
        private val SORTED_INTERJECTIONS = INTERJECTIONS.sortedByDescending { it.length }.toTypedArray()
    }
}
