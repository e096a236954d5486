package ru.lorvabex.evotorhelpers.drivers

import android.content.Context

/**
 * Базовый класс устройства.
 *
 * @property context Контекст.
 * @property deviceIndex id устройства.
 */
abstract class AbstractDevice(protected val context: Context,
                              protected val deviceIndex: Int) {

    /**
     * Callback, вызываемый при уничтожении устройства
     */
    abstract fun destroy()
}
