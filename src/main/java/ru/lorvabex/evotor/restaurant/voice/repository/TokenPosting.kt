package ru.lorvabex.evotor.restaurant.voice.repository

/** Postings list для одного токена: индексы, в которых он встречается. */
internal data class TokenPosting(val token: String, val indexes: IntArray)
