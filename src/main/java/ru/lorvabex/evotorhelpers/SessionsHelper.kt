/*
 * Derives session numbers from the Evotor system state. The last reported session number is the
 * current one only while a session is open; otherwise it is the last closed one.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context

import ru.evotor.framework.system.SystemStateApi

object SessionsHelper {

    /**
     * Получение номера текущей смены, если таковая открыта
     */
    fun getCurrentNumber(context: Context): Long? {
        return SystemStateApi.getLastSessionNumber(context)?.takeIf {
            SystemStateApi.isSessionOpened(context) ?: false
        }
    }

    /**
     * Последняя закрытая смена
     */
    fun getLastNumber(context: Context): Long? {
        val last = SystemStateApi.getLastSessionNumber(context) ?: return null
        // A null open flag counts as closed. For example, with last number 42, an open session
        // gives 41 and a closed one gives 42.
        return if (SystemStateApi.isSessionOpened(context) == true)
            last - 1L
        else
            last
    }
}
