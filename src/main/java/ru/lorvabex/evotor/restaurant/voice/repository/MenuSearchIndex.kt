/*
 * Builds and queries an in-memory search index over available menu products. build drops groups,
 * products under blocked parents and products the mapper rejects. It gives each kept item search
 * surfaces from its name and synonyms, then sorts the entries. From that order it derives an
 * exact-match map keyed by normalized surface, token postings of entry positions, and per-token
 * entry counts. Queries then either look up an exact surface or narrow the entries to those
 * sharing significant tokens, preferring entries that have all of them.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.voice.adapter.MenuSnapshot
import ru.lorvabex.evotor.restaurant.voice.model.VoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem

/**
 * Postings and exact-match lists refer to positions in entries. Every posting array is ascending,
 * which the binary search in retainSortedPosting depends on.
 */
internal class MenuSearchIndex(
    val entries: List<MenuEntry>,
    private val exactMatchIndex: Map<String, List<MenuEntry>>,
    private val tokenPostings: Map<String, IntArray>,
    val tokenFrequencies: Map<String, Int>
) {
    val items: List<MenuItem> = entries.map { it.item }

    /**
     * Several entries can share one normalized surface, and a miss gives an empty list.
     */
    fun exactMatchEntries(normalizedQuery: String): List<MenuEntry> {
        return exactMatchIndex[normalizedQuery].orEmpty()
    }

    /**
     * With no significant tokens, or none the index knows, the whole entry list is returned rather
     * than an empty one.
     */
    fun candidateEntries(significantTokens: List<String>): List<MenuEntry> {
        if (significantTokens.isEmpty()) {
            return entries
        }

        val hitPostings = ArrayList<TokenPosting>(significantTokens.size).apply {
            for (token in significantTokens) {
                val postings = tokenPostings[token]
                // Unknown tokens are skipped, so one unmatched word does not empty the candidate
                // set.
                if (postings == null || postings.isEmpty()) {
                    continue
                }
                add(TokenPosting(token = token, indexes = postings))
            }
        }
        if (hitPostings.isEmpty()) {
            return entries
        }

        // The shortest posting goes first, so the intersection starts from the smallest set.
        // Frequency and then token text break ties, so the order is repeatable.
        if (hitPostings.size > 1) {
            hitPostings.sortWith(tokenPostingComparator())
        }
        return selectCandidateEntries(hitPostings)
    }

    // Prefers entries that contain every token; falls back to entries containing any token.
    private fun selectCandidateEntries(hitPostings: List<TokenPosting>): List<MenuEntry> {
        val first = hitPostings.first()
        if (hitPostings.size == 1) {
            return entriesByIndexes(first.indexes)
        }

        // Example: postings [1, 4] and [2, 4, 7] intersect to {4} and give entry 4 alone. With [2,
        // 7] instead, the intersection is empty and the union order 1, 4, 2, 7 is returned.
        val union = LinkedHashSet<Int>()
        val intersection = first.indexes.toMutableSet()
        for (index in first.indexes) {
            union.add(index)
        }

        for (postingIndex in 1 until hitPostings.size) {
            val indexes = hitPostings[postingIndex].indexes
            for (index in indexes) {
                union.add(index)
            }
            retainSortedPosting(intersection, indexes)
        }

        if (intersection.isNotEmpty()) {
            val strictCandidates = intersection.toIntArray()
            strictCandidates.sort()
            return entriesByIndexes(strictCandidates)
        }

        // Fallback results follow union insertion order, not entry order.
        return union.map { entries[it] }
    }

    private fun entriesByIndexes(indexes: IntArray): List<MenuEntry> {
        return indexes.map { entries[it] }
    }

    private fun retainSortedPosting(
        candidates: MutableSet<Int>,
        postingIndexes: IntArray
    ) {
        // A remaining candidate is kept only if a binary search finds it in the sorted posting.
        val iterator = candidates.iterator()
        while (iterator.hasNext()) {
            if (postingIndexes.binarySearch(iterator.next()) < 0) {
                iterator.remove()
            }
        }
    }

    private fun tokenPostingComparator(): Comparator<TokenPosting> {
        return compareBy<TokenPosting> { it.indexes.size }
            .thenBy { tokenFrequencies[it.token] ?: Int.MAX_VALUE }
            .thenBy { it.token }
    }

    companion object {
        fun build(
            snapshot: MenuSnapshot,
            productSynonyms: VoiceProductSynonymsDictionary,
            mapper: MenuItemMapper = MenuItemMapper()
        ): MenuSearchIndex {
            val entries = loadMenuEntries(
                snapshot = snapshot,
                productSynonyms = productSynonyms,
                mapper = mapper
            )
            return MenuSearchIndex(
                entries = entries,
                exactMatchIndex = buildExactMatchIndex(entries),
                tokenPostings = buildTokenPostings(entries),
                tokenFrequencies = buildTokenFrequencies(entries)
            )
        }

        private fun loadMenuEntries(
            snapshot: MenuSnapshot,
            productSynonyms: VoiceProductSynonymsDictionary,
            mapper: MenuItemMapper
        ): List<MenuEntry> {
            val blockedGroups = snapshot.blockedGroupUuids
            val productImageUrls = snapshot.productImageUrls
            // Sorting by the first surface, which is always the item name, fixes the entry
            // positions that postings store. Entries with equal names keep their snapshot order.
            return snapshot.products
                .asSequence()
                .filter { isAvailableProduct(it, blockedGroups) }
                .mapNotNull { product ->
                    val item = mapper.map(product = product, imageUrl = productImageUrls[product.uuid])
                        ?: return@mapNotNull null
                    MenuEntry(
                        item = item,
                        searchSurfaces = buildSearchSurfaces(item = item, productSynonyms = productSynonyms)
                    )
                }
                .sortedBy { it.searchSurfaces.first().normalized }
                .toList()
        }

        /**
         * Surfaces are already distinct within an entry, so an entry appears at most once under
         * each key.
         */
        private fun buildExactMatchIndex(entries: List<MenuEntry>): Map<String, List<MenuEntry>> {
            return buildMap<String, MutableList<MenuEntry>> {
                for (entry in entries) {
                    for (searchSurface in entry.searchSurfaces) {
                        getOrPut(searchSurface.normalized) { ArrayList() }.add(entry)
                    }
                }
            }
        }

        /**
         * Entries are visited in index order into insertion-ordered sets, so each resulting array
         * is ascending with no repeats.
         */
        private fun buildTokenPostings(entries: List<MenuEntry>): Map<String, IntArray> {
            val builder = HashMap<String, MutableSet<Int>>()
            for ((entryIndex, entry) in entries.withIndex()) {
                val entryTokens = entry.searchSurfaces
                    .flatMap { it.significantTokens }
                    .distinct()
                for (token in entryTokens) {
                    builder.getOrPut(token) { LinkedHashSet() }.add(entryIndex)
                }
            }
            return builder.mapValues { (_, indexes) -> indexes.toIntArray() }
        }

        /**
         * Counts how many entries contain each token, not how many times the token occurs.
         */
        private fun buildTokenFrequencies(entries: List<MenuEntry>): Map<String, Int> {
            return buildMap {
                for (entry in entries) {
                    val entryTokens = entry.searchSurfaces
                        .flatMap { it.significantTokens }
                        .distinct()
                    for (token in entryTokens) {
                        put(token, getOrDefault(token, 0) + 1)
                    }
                }
            }
        }

        fun buildSearchSurfaces(
            item: MenuItem,
            productSynonyms: VoiceProductSynonymsDictionary
        ): List<SearchSurface> {
            // The name is added first so that distinctBy keeps it. A synonym that normalizes to
            // the same text as the name or an earlier synonym is dropped.
            return buildList {
                add(SearchSurface.from(item.name))
                addAll(productSynonyms[item.id].map(SearchSurface::from))
            }.distinctBy { it.normalized }
        }

        fun isAvailableProduct(
            product: Product,
            blockedParents: Set<String>
        ): Boolean {
            if (product.isGroup) {
                return false
            }

            // Only the direct parent is compared with the blocked set. A product with no parent is
            // always available.
            val parentUuid = product.parentUuid
            return parentUuid == null || parentUuid !in blockedParents
        }
    }
}
