package ru.lorvabex.evotor.restaurant.voice.ui

import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem

/**
 * State of the single product picker: loading until the catalog is read, then its items or the
 * load error.
 */
data class VoiceSingleProductPickerUiState(
    val isLoading: Boolean = true,
    val catalogItems: List<VoiceCatalogListItem> = emptyList(),
    val dataLoadError: Throwable? = null
)
