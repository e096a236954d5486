package ru.lorvabex.evotorhelpers.drivers

import android.content.Context

/**
 * Базовый класс виртуального устройства.
 *
 * @property context Контекст.
 * @property deviceIndex id устройства.
 */
abstract class AbstractVirtualDevice(context: Context,
                                     deviceIndex: Int) : AbstractDevice(context, deviceIndex)
