/*
 * Carries a list of Table objects as a single request value.
 */
package ru.lorvabex.evotor.restaurant.data

class ActivityOnlineModeRequest(
    val tables: List<Table>
)
