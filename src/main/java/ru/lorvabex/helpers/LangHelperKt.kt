@file:JvmName("LangHelperKt")

package ru.lorvabex.helpers

/** The first half of `condition.then(a).elze(b)`, a ternary `condition ? a : b`. */
class Then<out T>(val condition: Boolean, val value: T)

/**
 * Example: (x > 0).then("pos").elze("neg"). Both values are evaluated before the condition is
 * looked at.
 */
fun <T> Boolean.then(value: T): Then<T> = Then(this, value)

/** Gives the then-value when the condition holds (even a null one), else value. */
fun <T> Then<T>.elze(value: T): T = if (condition) this.value else value
