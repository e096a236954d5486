/*
 * Catalog reply that bundles what the client needs for menu, staff and tables into one message
 * under the GetCatalogs tag.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.User
import ru.lorvabex.evotor.restaurant.data.BlockedGroup
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.data.ProductModificatorBinding
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.TableArrangement
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper

/**
 * Most fields are nullable so a sender may omit them. The null defaults on productPositions and
 * restrictPrintedQuantityForNonAdmin apply only when the object is built in Kotlin. Gson cannot
 * call a no-argument constructor here, so a key missing from the JSON leaves its field unset.
 * productPositions maps each ProductUuid key to an Int.
 */
class GetCatalogsResponse(
        val users: List<User>,
        val products: List<ProductItem>,
        val tables: List<Table>,
        val modificators: List<Modificator>,
        val rootMenu: ProductItem.ProductGroup?,
        val right: List<EmployeeRight>,
        val productPictures: List<ProductDetails>?,
        val productPositions: Map<ProductUuid, Int>? = null,
        val blockedGroup: List<BlockedGroup>?,
        val tableArrangement: TableArrangement?,
        val isOnlineMode: Boolean?,
        val checkBeforePayment: SettingsHelper.CheckBeforePaymentOption?,
        val modificatorBinding: List<ProductModificatorBinding>?,
        val restrictPrintedQuantityForNonAdmin: Boolean? = null,
) : BaseRequest(Type.GetCatalogs)
