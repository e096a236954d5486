package ru.lorvabex.evotor.restaurant.mobile.net

import android.content.Context

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotorhelpers.getChilds

/**
 * Collects all descendants depth-first: each group's direct children are added before their
 * subgroups' contents; an empty group gives an empty list.
 */
fun ProductItem.ProductGroup.getAllChild(context: Context): List<ProductItem> {
    val result = ArrayList<ProductItem>()
    val childItems = getChilds(context)
    result.addAll(childItems)
    for (item in childItems) {
        if (item is ProductItem.ProductGroup) {
            result.addAll(item.getAllChild(context))
        }
    }
    return result
}

/**
 * Admin roles are those holding the SETTINGS_MENU grant; if the grant list cannot be read, the
 * result is empty.
 */
fun getAllAdminRoles(context: Context): List<String> {
    return UserApi.getAllGrants(context)
        ?.filter { it.title == "SETTINGS_MENU" }
        ?.map { it.roleUuid }
        ?: emptyList()
}
