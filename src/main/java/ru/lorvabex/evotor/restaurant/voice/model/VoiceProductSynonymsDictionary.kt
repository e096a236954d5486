/*
 * Keeps an immutable map from product id to normalized, deduplicated synonym phrases and detects
 * phrases that would clash with another product. Every instance except the empty one is built
 * through fromPairs, which merges entries with the same id, normalizes them with TextNormalizer,
 * drops blank phrases and drops products left with none. The updated and remove methods return new
 * dictionaries instead of changing this one. findConflict normalizes the candidate phrases and
 * checks them first against reserved product names, then against the stored synonyms.
 */
package ru.lorvabex.evotor.restaurant.voice.model

import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/**
 * Словарь пользовательских синонимов: productId -> список нормализованных реплик.
 */
class VoiceProductSynonymsDictionary private constructor(
    private val synonymsByProductId: Map<String, List<String>>
) {
    /**
     * When several products share a phrase, the product met first in the map's iteration order
     * owns it, because putIfAbsent keeps the earliest entry.
     */
    private val firstOwnerBySynonymKey: Map<String, String> = buildMap {
        synonymsByProductId.forEach { (productId, synonyms) ->
            synonyms.forEach { synonym ->
                putIfAbsent(synonym, productId)
            }
        }
    }

    /**
     * This is also true when every product's phrases normalized to nothing, since such products
     * are dropped during construction.
     */
    fun isEmpty(): Boolean = synonymsByProductId.isEmpty()

    fun isNotEmpty(): Boolean = !isEmpty()

    /**
     * Возвращает синонимы позиции или пустой список.
     */
    operator fun get(productId: String): List<String> = synonymsByProductId[productId].orEmpty()

    /**
     * Возвращает новую коллекцию, где у productId заменены синонимы
     * (позиция без синонимов после нормализации в словарь не попадает).
     */
    fun updated(productId: String, synonyms: List<String>): VoiceProductSynonymsDictionary {
        val next = synonymsByProductId.toMutableMap()
        // The list is stored raw and then normalized by fromMap, so an empty or all-blank list
        // removes the product entirely.
        next[productId] = synonyms
        return fromMap(next)
    }

    /**
     * Удаляет позицию из словаря.
     */
    fun remove(productId: String): VoiceProductSynonymsDictionary {
        val next = synonymsByProductId
            .filterKeys { it != productId }
            .mapValues { it.value }
        // Removing an id that is not present gives a dictionary with the same contents.
        return fromMap(next)
    }

    /**
     * Проверяет, есть ли для [productId] уже занятая фраза.
     */
    fun findConflict(
        productId: String,
        synonyms: List<String>,
        reservedNamesByProductId: Map<String, String> = emptyMap()
    ): VoiceProductSynonymConflict? {
        val candidates = normalizeSynonyms(synonyms)
        // Reserved names are inserted before stored synonyms, so they win on a shared key. For
        // example, if product A's reserved name and product B's synonym both normalize to "cola",
        // checking "cola" for B reports A.
        val ownerByKey = buildMap {
            reservedNamesByProductId.forEach { (ownerId, reservedName) ->
                putIfAbsent(normalizedKey(reservedName), ownerId)
            }
            firstOwnerBySynonymKey.forEach { (key, owner) ->
                putIfAbsent(key, owner)
            }
        }
        return findFirstConflict(productId, candidates, ownerByKey)
    }

    private fun findFirstConflict(
        productId: String,
        candidates: List<String>,
        ownerByKey: Map<String, String>
    ): VoiceProductSynonymConflict? {
        for (candidate in candidates) {
            val owner = ownerByKey[candidate]
            // A product's own phrases never count as conflicts, so saving the same synonyms again
            // passes. Only the first clashing candidate, in input order, is reported.
            if (owner != null && owner != productId) {
                return VoiceProductSynonymConflict(
                    synonym = candidate,
                    conflictingProductId = owner
                )
            }
        }

        return null
    }

    /**
     * Возвращает синонимы в формате map(productId -> нормализованные).
     */
    fun asMap(): Map<String, List<String>> = synonymsByProductId

    companion object {
        val empty: VoiceProductSynonymsDictionary =
            VoiceProductSynonymsDictionary(emptyMap())

        fun fromMap(values: Map<String, List<String>>): VoiceProductSynonymsDictionary {
            return fromPairs(values.map { (productId, synonyms) -> productId to synonyms })
        }

        /**
         * Создаёт словарь синонимов из уже нормализованной или «сырой» коллекции пар.
         */
        fun fromPairs(values: Iterable<Pair<String, List<String>>>): VoiceProductSynonymsDictionary {
            return VoiceProductSynonymsDictionary(normalizePairs(values))
        }

        /**
         * Преобразует произвольную коллекцию синонимов к виду ключей
         * для сопоставления продуктов.
         */
        fun normalizeSynonyms(values: List<String>): List<String> =
            values.mapNotNull(::normalizeOrNull).distinct()

        private fun normalizePairs(
            values: Iterable<Pair<String, List<String>>>
        ): Map<String, List<String>> {
            // The linked map keeps first-seen product order and merges repeated ids. For example,
            // ("1", ["a"]) and ("1", ["b"]) become "1" → [a, b].
            val grouped = linkedMapOf<String, MutableList<String>>()
            values.forEach { (productId, synonyms) ->
                grouped.getOrPut(productId) { mutableListOf() }.addAll(synonyms)
            }

            return grouped
                .mapNotNull { (productId, synonyms) ->
                    val normalizedSynonyms = normalizeSynonyms(synonyms)
                    if (normalizedSynonyms.isEmpty()) null
                    else productId to normalizedSynonyms
                }
                .toMap()
        }

        /**
         * Нормализует строку; пустой результат заменяется на null.
         */
        private fun normalizeOrNull(value: String): String? =
            TextNormalizer.normalize(value).takeIf { it.isNotEmpty() }

        /**
         * Unlike normalizeOrNull, this keeps an empty result as a key.
         */
        private fun normalizedKey(value: String): String = TextNormalizer.normalize(value)
    }
}
