/*
 * Declares package queries made through a Context: whether a package is installed, its nullable
 * version name and code, a component class's enabled state, and whether any package holds a given
 * permission.
 */
package ru.lorvabex.helpers

import android.content.Context

interface IPackageHelper {
    fun isPackageInstalled(context: Context, packageName: String): Boolean
    fun getVersionName(context: Context, packageName: String): String?
    fun getVersionCode(context: Context, packageName: String): Int?
    fun getComponentEnabled(context: Context, packageName: String, serviceClass: Class<*>): Boolean
    fun setComponentEnabled(context: Context, packageName: String, serviceClass: Class<*>, enabled: Boolean)

    fun hasPackageWithPermission(context: Context, permission: String): Boolean
}
