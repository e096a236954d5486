/*
 * Loads the voice catalog items once, when the view model is created, and runs the load on the IO
 * dispatcher. It then publishes the outcome through a read-only state flow that the product picker
 * screen observes.
 */
package ru.lorvabex.evotor.restaurant.voice.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.lorvabex.evotor.restaurant.voice.catalog.LoadVoiceCatalogItemsUseCase

class VoiceSingleProductPickerViewModel(application: Application) : AndroidViewModel(application) {

    private val loadVoiceCatalogItems = LoadVoiceCatalogItemsUseCase(application)

    private val _uiState = MutableStateFlow(VoiceSingleProductPickerUiState())
    val uiState: StateFlow<VoiceSingleProductPickerUiState> = _uiState.asStateFlow()

    init {
        loadCatalogItems()
    }

    private fun loadCatalogItems() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                loadVoiceCatalogItems()
            }
            // Replaces the whole state in one assignment. On failure the list is empty and the
            // exception is kept; on success the error is null. Observers never see a half-updated
            // state.
            _uiState.value = VoiceSingleProductPickerUiState(
                isLoading = false,
                catalogItems = result.getOrElse { emptyList() },
                dataLoadError = result.exceptionOrNull()
            )
        }
    }
}
