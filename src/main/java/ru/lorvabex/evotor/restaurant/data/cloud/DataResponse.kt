/*
 * Holds one JSON payload read by Gson: a feature set, modifiers and their groups, tables,
 * employees and products, plus an optional floor plan and optional settings.
 */
package ru.lorvabex.evotor.restaurant.data.cloud

import com.google.gson.annotations.SerializedName
import ru.lorvabex.evotor.restaurant.data.EmployeeNet
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.ModificatorGroup
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.TableArrangement

class DataResponse(
    val features: Set<String>,
    val modificators: List<Modificator>,
    @SerializedName("modificator_groups") val modificatorGroups: List<ModificatorGroup>,
    val tables: List<Table>,
    val employees: List<EmployeeNet>,
    val products: List<ProductDetails>,
    val plan: TableArrangement?,
    val settings: SettingsStore?
)
