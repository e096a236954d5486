/*
 * Holds the package names, permission names and POS version thresholds the helpers check against,
 * and answers package questions. The generic queries are handed unchanged to the shared helpers
 * PackageHelper. The POS-specific ones build on getVersionName, so isFFD105 reads the installed
 * POS version through getEvotorPOSVersion and compares it with EVOTOR_POS_6_24.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import ru.lorvabex.helpers.IPackageHelper
import ru.lorvabex.helpers.PackageHelper.Version

@Suppress("KDocUnresolvedReference")
object PackageHelper : IPackageHelper {

    const val PACKAGE_AGENTS = "ru.lorvabex.evotor.agents"
    const val PACKAGE_CASH_ASSISTANT = "ru.lorvabex.evotorcashassistant"
    const val PACKAGE_DISCOUNTS = "ru.lorvabex.evotordiscounts"
    const val PACKAGE_EVOPREPAY = "ru.evotor.payment.prepayment"
    const val PACKAGE_EVOTORPOS = "ru.atol.tabletpos"
    const val PACKAGE_EVOWALL = "ru.evotor.proxy"
    const val PACKAGE_INSURANCE = "ru.lorvabex.evotor.insurance"
    const val PACKAGE_LABELING = "ru.lorvabex.evotor.weightprint"
    const val PACKAGE_ROUNDING = "ru.lorvabex.evotorrounding"
    const val PACKAGE_SECTIONS = "ru.lorvabex.evotor.sections"
    const val PACKAGE_TRAVELAGENT = "ru.lorvabex.evotor.travelagent"

    const val PERMISSION_RECEIPT_PRINTER = "ru.lorvabex.permissions.receipt_printer"
    const val PERMISSION_POSITION_DISCOUNT = "ru.lorvabex.permissions.position_discount"

    val EVOTOR_POS_6_24 = Version("6.24.0")
    @JvmField
    val EVOTOR_POS_6_24_7_1 = Version("6.24.7.1")
    val EVOTOR_POS_6_26_2 = Version("6.26.2")
    val EVOTOR_POS_8_15_1_1 = Version("8.15.1.1")

    private val delegate = ru.lorvabex.helpers.PackageHelper

    @JvmStatic
    fun isFFD105(context: Context): Boolean {
        // When the POS version name is unavailable the answer is false; otherwise it is true for
        // any version that the Version ordering places at or above 6.24.0.
        val evotorPOSVersion = getEvotorPOSVersion(context) ?: return false
        return EVOTOR_POS_6_24 <= evotorPOSVersion
    }

    @JvmStatic
    fun getEvotorPOSVersion(context: Context): Version? {
        return getVersionName(context, PACKAGE_EVOTORPOS)
            ?.let { Version(it) }
    }

    override fun getComponentEnabled(
        context: Context,
        packageName: String,
        serviceClass: Class<*>
    ): Boolean {
        return delegate.getComponentEnabled(context, packageName, serviceClass)
    }

    override fun getVersionCode(context: Context, packageName: String): Int? {
        return delegate.getVersionCode(context, packageName)
    }

    override fun getVersionName(context: Context, packageName: String): String? {
        return delegate.getVersionName(context, packageName)
    }

    override fun hasPackageWithPermission(context: Context, permission: String): Boolean {
        return delegate.hasPackageWithPermission(context, permission)
    }

    override fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return delegate.isPackageInstalled(context, packageName)
    }

    override fun setComponentEnabled(
        context: Context,
        packageName: String,
        serviceClass: Class<*>,
        enabled: Boolean
    ) {
        delegate.setComponentEnabled(context, packageName, serviceClass, enabled)
    }
}
