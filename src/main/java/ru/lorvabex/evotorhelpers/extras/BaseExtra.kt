/*
 * Serializes a subclass whole to JSON as an ExtraKey identity under appUuid; validate defaults to
 * true.
 */
package ru.lorvabex.evotorhelpers.extras

import ru.evotor.framework.receipt.ExtraKey
import ru.lorvabex.evotorhelpers.retrofit.Serializer

abstract class BaseExtra(val appUuid: String) {

    open fun toExtraKey() = ExtraKey(Serializer.GSON.toJson(this), appUuid, null)

    open fun validate(): Boolean {
        return true
    }
}
