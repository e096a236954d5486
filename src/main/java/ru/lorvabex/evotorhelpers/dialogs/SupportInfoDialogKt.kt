@file:JvmName("SupportInfoDialogKt")

package ru.lorvabex.evotorhelpers.dialogs

import android.content.Context

import ru.evotor.framework.kkt.api.KktApi
import ru.lorvabex.evotorhelpers.PackageHelper

/**
 * Метод генерирует модель данных о приложении.
 *
 * @param name Имя приложения.
 * @param code Версия выпущенного приложения.
 * @param context [Context].
 * @return [SupportInfoDialog.Info].
 */
fun createAppInfoEvotor(name: String, code: String, context: Context) = SupportInfoDialog.Info(
        name, code, getFfdSafe(context), PackageHelper.getEvotorPOSVersion(context).toString())

/**
 * Получение версии ФФД.
 *
 * @param context [Context].
 * @return [String].
 */
fun getFfdSafe(context: Context): String? = try {
    // Any failure while querying the cash register, as well as an unregistered FFD, yields null,
    // so the dialog hides the FFD row instead of crashing.
    KktApi.getRegisteredFfdVersion(context)?.name
} catch (ignore: Exception) {
    null
}
