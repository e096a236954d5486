/*
 * Loads the active tables and the hall plan from settings, and publishes them as one TableUiState
 * through uiState. start builds the selectable list with a leading "Без стола" entry that holds
 * null. It keeps markers only for tables that have a placement in the arrangement. It then works
 * out which list entry matches the requested table.
 */
package ru.lorvabex.evotor.restaurant.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotorhelpers.fragments.ItemHolder

class TablesViewModel(application: Application) : AndroidViewModel(application) {
    private val databaseHelper by lazy { DatabaseHelper.getInstance(application) }
    private val settingsHelper by lazy { SettingsHelper.getInstance(application) }

    private val _uiState = MutableLiveData<TableUiState>()
    val uiState: LiveData<TableUiState> = _uiState

    fun start(tableUuid: String?) {
        val db = databaseHelper.writableDatabase
        val tables = Table.selectActive(db, tableUuid)
        val data = ArrayList<ItemHolder<Table?>>()
        data.add(ItemHolder("Без стола", null))
        data.addAll(tables.map { ItemHolder(it.name ?: it.toString(), it) })

        // error throws IllegalStateException, so start fails if no arrangement has been saved.
        val tableArrangement = settingsHelper.tableArrangement
            ?: error("Table arrangement is missing")
        val tableMarkers =
            tables.mapNotNull { t -> tableArrangement.tables[t.uuid]?.let { TableUiState.TableDetails(t, it) } }
        // The index refers to data, so it counts the leading null entry: the second queried table
        // gets index 2. It is null when no uuid was given or none matched.
        val selectedTableIndex = when {
            tableUuid != null -> data.indexOfFirst { it.item?.uuid == tableUuid }
                .takeIf { it != -1 }
            else -> null
        }
        // postValue lets start run off the main thread. Observers get the state on the main
        // thread.
        _uiState.postValue(
            TableUiState(
                tables = data,
                selectedTableIndex = selectedTableIndex,
                backgroundUrl = tableArrangement.imageUrl,
                tableMarkers = tableMarkers
            )
        )
    }
}
