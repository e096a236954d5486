/*
 * Throws an IllegalStateException with the error's message and code. Its Nothing type lets it end
 * any expression.
 */
package ru.lorvabex.evotorhelpers

import ru.evotor.framework.core.Error

fun Error.throwException(): Nothing = throw IllegalStateException("Ошибка: $message" + "\r\nКод: $code")
