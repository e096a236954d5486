/*
 * Holds what the tables screen shows: the selectable table list, the chosen index into that list,
 * the hall plan background, and markers pairing each table with its place on the plan.
 */
package ru.lorvabex.evotor.restaurant.viewmodels

import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.TableArrangement
import ru.lorvabex.evotorhelpers.fragments.ItemHolder

class TableUiState(
    val tables: List<ItemHolder<Table?>>,
    val selectedTableIndex: Int?,
    val backgroundUrl: String,
    // Список столов с позициями на плане зала.
    val tableMarkers: List<TableDetails>,
) {
    class TableDetails(
        val table: Table,
        val placement: TableArrangement.TablePlacement,
    )
}
