/*
 * Turns a framework Error into an EvotorException that carries its code, message and data.
 */
package ru.lorvabex.evotorhelpers

import ru.evotor.framework.core.Error

fun Error.toException(): Exception = EvotorException(code, message, data)
