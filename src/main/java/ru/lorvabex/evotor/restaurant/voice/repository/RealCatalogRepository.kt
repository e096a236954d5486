/*
 * Turns a menu snapshot into voice catalog data. Products that are not groups and whose direct
 * parent is not blocked are mapped, sorted by normalized name and cached lazily on first use, and
 * id lookups read that cache. Catalog sections are built by a new section builder on each call.
 * The lazy caches take no locks, so they expect access from one thread.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.voice.adapter.MenuSnapshot
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

class RealCatalogRepository(
    private val snapshot: MenuSnapshot
) : CatalogRepository {

    private val mapper = MenuItemMapper()

    private val availableQuickProducts: List<VoiceSuggestedProduct> by lazy(LazyThreadSafetyMode.NONE) {
        buildAvailableQuickProducts()
    }
    /**
     * Built from the sorted list, so it is filled only when the first id lookup runs.
     */
    private val availableQuickProductsById: Map<String, VoiceSuggestedProduct> by lazy(LazyThreadSafetyMode.NONE) {
        availableQuickProducts.associateBy(VoiceSuggestedProduct::productId)
    }

    /**
     * Input order is kept: unknown ids are dropped and repeats keep their first place, so
     * ["b","x","b"] gives only b.
     */
    override fun resolveProductsByIds(productIds: List<String>): List<VoiceSuggestedProduct> {
        return productIds
            .asSequence()
            .mapNotNull(availableQuickProductsById::get)
            .distinctBy(VoiceSuggestedProduct::productId)
            .toList()
    }

    override fun getCatalogSections(
        rootFolderUuid: String?,
        sectionTitleMode: VoiceCatalogSectionTitleMode
    ): List<VoiceCatalogListItem> {
        return VoiceCatalogSectionBuilder(
            snapshot = snapshot,
            rootFolderUuid = rootFolderUuid,
            sectionTitleMode = sectionTitleMode
        ).build()
    }

    /**
     * Items the mapper returns null for are skipped. Each name is normalized once and paired with
     * its item, so sorting does not normalize again.
     */
    private fun buildAvailableQuickProducts(): List<VoiceSuggestedProduct> {
        return snapshot.products
            .asSequence()
            .filter { product -> isAvailableProduct(product, snapshot.blockedGroupUuids) }
            .mapNotNull { product ->
                mapper.map(
                    product = product,
                    imageUrl = snapshot.productImageUrls[product.uuid]
                )?.let { item ->
                    item to TextNormalizer.normalize(item.name)
                }
            }
            .sortedBy { it.second }
            .map { (item, _) ->
                VoiceSuggestedProduct(
                    productId = item.id,
                    name = item.name,
                    measure = item.measure,
                    price = item.price,
                    imageUrl = item.imageUrl
                )
            }
            .toList()
    }

    /**
     * Only the direct parent is checked, so a product inside a sub-group of a blocked group stays
     * available. A product with no parent is always available.
     */
    private fun isAvailableProduct(product: Product, blockedParents: Set<String>): Boolean {
        if (product.isGroup) return false
        val parent = product.parentUuid ?: return true
        return parent !in blockedParents
    }
}
