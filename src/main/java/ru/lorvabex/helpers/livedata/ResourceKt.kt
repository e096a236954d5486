@file:JvmName("ResourceKt")

package ru.lorvabex.helpers.livedata

/**
 * An error meant for the user: ResourceObserver shows its toString(), the message alone, instead
 * of the exception report.
 */
class ResourceException(message: String) : Exception(message) {
    override fun toString(): String = message ?: ""
}
