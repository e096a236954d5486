package ru.lorvabex.evotor.restaurant.voice.filtering

/**
 * Cleanup may remove every word, so callers must treat null as "nothing to interpret", not as an
 * error.
 */
interface AsrTextSanitizer {
    /**
     * Возвращает переданный ASR-текст после нормализации и удаления ведущих междометий.
     * Возвращает null, если после очистки текста не осталось.
     */
    fun sanitize(text: String): String?
}
