/*
 * Declares the single call that returns the whole menu as one MenuSnapshot.
 */
package ru.lorvabex.evotor.restaurant.voice.adapter

interface LegacyMenuAdapter {
    fun getMenuSnapshot(): MenuSnapshot
}
