// Stand-in for the Evotor SDK, written for this build: ru.evotor.framework.Utils.
package ru.evotor.framework

object Utils {
    /** The constant of the given name, or the default when the name is null or unknown. */
    @JvmStatic
    fun <T : Enum<T>> safeValueOf(type: Class<T>, name: String?, default: T): T =
        type.enumConstants?.firstOrNull { it.name == name } ?: default
}
