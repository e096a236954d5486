// Stand-in for the Evotor SDK, written for this build: ru.evotor.query, the base of the catalogue's query builder.
package ru.evotor.query

import android.content.Context

/**
 * A query: the selection it built (SQL with ? arguments) and its sort order. Q is the query's own
 * type, S its sort order, R the type of the rows it returns.
 */
abstract class Executor<Q, S, R> {
    internal val selection = StringBuilder()
    internal val selectionArgs = ArrayList<String>()
    internal var pendingJoin: String? = null

    internal fun addCondition(condition: String, vararg args: String) {
        if (selection.isNotEmpty()) selection.append(" ").append(pendingJoin ?: "AND").append(" ")
        pendingJoin = null
        selection.append(condition)
        selectionArgs.addAll(args)
    }

    abstract fun execute(context: Context): Cursor<R?>?
}
