@file:JvmName("CollectionsHelperKt")

package ru.lorvabex.helpers

import java.util.Stack

/** Replaces the contents with items, keeping the same collection object. */
infix fun <T> MutableCollection<T>.replaceAll(items: Collection<T>) {
    // Passing this same collection as items leaves it empty, since it is cleared before the copy.
    clear()
    addAll(items)
}

/**
 * Stack.peek throws on an empty stack; this gives null instead.
 */
fun <T> Stack<T>.peekOrNull(): T? = if (isEmpty()) null else peek()
