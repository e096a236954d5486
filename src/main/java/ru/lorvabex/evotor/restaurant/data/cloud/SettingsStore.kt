/*
 * Wraps an optional Store, so settings may carry a store block or none.
 */
package ru.lorvabex.evotor.restaurant.data.cloud

class SettingsStore(val store: Store?)
