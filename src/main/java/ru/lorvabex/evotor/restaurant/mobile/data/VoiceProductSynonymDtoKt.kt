/*
 * Converts between synonym DTO lists and the voice synonyms dictionary; JvmName fixes the facade
 * class name Java callers see.
 */
@file:JvmName("VoiceProductSynonymDtoKt")

package ru.lorvabex.evotor.restaurant.mobile.data

import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary

/**
 * Each DTO becomes one productId-to-synonyms pair, kept in iteration order.
 */
fun Iterable<VoiceProductSynonymDto>.toVoiceProductSynonymsDictionary(): VoiceProductSynonymsDictionary {
    return VoiceProductSynonymsDictionary.fromPairs(
        map { it.productId to it.synonyms }
    )
}

fun VoiceProductSynonymsDictionary.toVoiceProductSynonymDtos(): List<VoiceProductSynonymDto> {
    return asMap().map { (productId, synonyms) ->
        VoiceProductSynonymDto(
            productId = productId,
            synonyms = synonyms
        )
    }
}
