package ru.lorvabex.evotor.restaurant.voice.model.event

/**
 * Причина результата "NotFound" в процессинге голосовой команды.
 */
enum class NotFoundReason {
    /** Не найдены ключевые слова команды */
    NO_COMMAND_KEYWORDS,
    /** Найдены ключевые слова, но не найдено подходящее блюдо */
    PRODUCT_NOT_FOUND,
    /** Не удалось распознать количество */
    INVALID_QUANTITY,
    /** Команда неоднозначна */
    AMBIGUOUS_COMMAND,
    /** Слишком много позиций */
    TOO_MANY_ITEMS,
}
