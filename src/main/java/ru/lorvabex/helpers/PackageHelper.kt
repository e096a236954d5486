/*
 * Wraps PackageManager queries behind IPackageHelper: it checks whether a package is installed,
 * reads its version code or name, looks for packages holding a permission, and reads or switches
 * the enabled state of a component in a given package. Failed lookups come back as false or null
 * rather than as exceptions. The nested Version class turns loose version strings into integer
 * parts so they can be compared numerically.
 */
package ru.lorvabex.helpers

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import kotlin.math.max

object PackageHelper : IPackageHelper {

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that becomes false;
     * the zero flags ask for no extra package details.
     */
    override fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (ex: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Only an explicit ENABLED state counts, so a component still in its default state, as
     * declared in the manifest, reads as false.
     */
    override fun getComponentEnabled(
        context: Context,
        packageName: String,
        serviceClass: Class<*>
    ): Boolean {
        // The binary class name is used, so nested classes give the "Outer$Inner" form.
        val eventProviderComponent = ComponentName(packageName, serviceClass.name)
        val enabledSetting = context.packageManager.getComponentEnabledSetting(eventProviderComponent)
        return enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    override fun setComponentEnabled(
        context: Context,
        packageName: String,
        serviceClass: Class<*>,
        enabled: Boolean
    ) {
        // DONT_KILL_APP keeps the target package's process running while the component state
        // changes.
        val eventProviderComponent = ComponentName(packageName, serviceClass.name)
        context.packageManager.setComponentEnabledSetting(
            eventProviderComponent,
            if (enabled)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * True when at least one installed package holds the permission.
     */
    override fun hasPackageWithPermission(context: Context, permission: String): Boolean {
        return !context.packageManager.getPackagesHoldingPermissions(
            arrayOf(permission),
            0
        ).isEmpty()
    }

    /**
     * Any exception, including one for an unknown package, gives null.
     */
    override fun getVersionCode(context: Context, packageName: String): Int? {
        return try {
            context.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (exc: java.lang.Exception) {
            null
        }
    }

    override fun getVersionName(context: Context, packageName: String): String? {
        return try {
            context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (exc: java.lang.Exception) {
            null
        }
    }

    /**
     * For example, "v1.10-rc" keeps only "1.10" and becomes [1, 10], and "2.0." becomes [2, 0].
     */
    class Version(version: String) : Comparable<Version> {
        private val version: Array<Int>

        init {
            // Разбить строку на цифры с точками, убрав все остальные символы.
            // В результирующем массиве есть вероятность пустых строк
            val values = version.replace(Regex("[^\\d\\.]"), "").split(Regex("\\."))
            // Взять все элементы, кроме неопределённых с конца (тех, которые пустые строки)
            val definedValues = values.dropLastWhile { it.isEmpty() }

            // Создать массив из int
            this.version = Array(definedValues.size) { i -> 0 }
            definedValues.forEachIndexed { arrayIndex, item -> this.version[arrayIndex] = item.toInt() }
        }

        override fun toString(): String {
            return TextUtils.join(".", version.asIterable())
        }

        /**
         * Missing trailing parts count as zero, so "1.2" and "1.2.0" compare as 0. The result is
         * the difference of the first parts that differ, so 1.10 against 1.9 gives 1, a magnitude
         * as well as a sign.
         */
        override fun compareTo(other: Version): Int {
            val maxLength = max(version.count(), other.version.count())
            for (i in 0 until maxLength) {
                // Если в версии уже закончились элементы, подставить 0 (000 = 00 = 0)
                val thisValue = if (version.count() > i) version[i] else 0
                val otherValue = if (other.version.count() > i) other.version[i] else 0

                // Вернуть разницу, если элемент не совпадает
                val diff = thisValue - otherValue
                if (diff != 0) {
                    return diff
                }
            }

            // Если цикл дошёл до конца и не вернул результата, значит элементы версий нарастающе
            // совпадают, можно и не сравнивать больше
            return 0
        }

        /**
         * Two versions are equal only when they hold the same number of parts with the same values
         * in the same order.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Version) {
                return false
            }
            if (version.count() != other.version.count()) {
                return false
            }
            for (index in version.indices) {
                if (version[index] != other.version[index]) {
                    return false
                }
            }
            return version.count() == other.version.count()
        }

        /**
         * Hashes the parts by content, which matches the element-wise check in equals.
         */
        override fun hashCode(): Int {
            return version.contentHashCode()
        }
    }
}
