/*
 * Splitting ends in one of three outcomes, and only Match carries data: the list of interpreted
 * clauses.
 */
package ru.lorvabex.evotor.restaurant.voice.interpreter

import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause

/** Result of multi-clause splitting. */
internal sealed class SplitResult {
    data class Match(val clauses: List<InterpretedClause>) : SplitResult()
    object NoMatch : SplitResult()
    object Overflow : SplitResult()
}
