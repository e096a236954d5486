package ru.lorvabex.evotor.restaurant.helpers

/**
 * Immutable record of the user, the receipt uuid and an optional receipt number.
 */
class EvoReceiptFiscalization(
    val userUuid: String,
    val userName: String,
    val receiptUuid: String,
    val receiptNumber: String?
)
