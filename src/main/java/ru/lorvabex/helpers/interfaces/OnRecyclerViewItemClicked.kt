/*
 * Callback that hands an item of type T to its implementer.
 */
package ru.lorvabex.helpers.interfaces

interface OnRecyclerViewItemClicked<T> {

    fun onRecyclerViewItemClicked(item: T)

}
