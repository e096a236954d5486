/*
 * Loads the voice catalog. It takes a snapshot of the menu, builds a catalog repository over it
 * and returns its sections under the provider's root folder with full-path titles. Everything runs
 * inside runCatching, so any exception becomes a failed Result.
 */
package ru.lorvabex.evotor.restaurant.voice.catalog

import android.content.Context
import ru.lorvabex.evotor.restaurant.providers.AbstractProvider
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyMenuAdapter
import ru.lorvabex.evotor.restaurant.voice.adapter.LegacyMenuAdapterImpl
import ru.lorvabex.evotor.restaurant.voice.repository.RealCatalogRepository
import ru.lorvabex.evotor.restaurant.voice.repository.VoiceCatalogSectionTitleMode

class LoadVoiceCatalogItemsUseCase(
    appContext: Context,
) {

    private val provider = AbstractProvider.getInstance(appContext)
    private val menuAdapter: LegacyMenuAdapter = LegacyMenuAdapterImpl(appContext)

    operator fun invoke() = runCatching {
        val menuSnapshot = menuAdapter.getMenuSnapshot()
        val catalogRepository = RealCatalogRepository(menuSnapshot)
        // A missing root folder is passed on as a null uuid.
        catalogRepository.getCatalogSections(
            rootFolderUuid = provider.getRootFolder()?.uuid,
            sectionTitleMode = VoiceCatalogSectionTitleMode.FullPath,
        )
    }
}
