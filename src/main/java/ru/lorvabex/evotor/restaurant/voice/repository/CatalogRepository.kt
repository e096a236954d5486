/*
 * Declares catalog access. It builds list items for catalog sections under an optional root
 * folder, and turns product ids into suggested products.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct

interface CatalogRepository {
    fun getCatalogSections(
        rootFolderUuid: String?,
        sectionTitleMode: VoiceCatalogSectionTitleMode = VoiceCatalogSectionTitleMode.NameOnly
    ): List<VoiceCatalogListItem>

    fun resolveProductsByIds(productIds: List<String>): List<VoiceSuggestedProduct>
}
