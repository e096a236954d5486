/*
 * Lists the agent and subagent types registered on the cash register. Each public method asks
 * KktApi first. If that call throws, it reads the same column from the POS content provider
 * through the shared private reader, which turns the stored ordinals back into enum constants.
 */
package ru.lorvabex.evotorhelpers

import android.content.Context
import android.net.Uri
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Agent
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Subagent
import ru.evotor.framework.kkt.api.KktApi

object KktHelper {

    private const val REGISTERED_SUBAGENT_TYPES_COLUMN_NAME = "REGISTERED_SUBAGENT_TYPES"

    // - Имя столбца содержит информацию о зарегистрированных агентах
    private const val REGISTERED_AGENT_TYPES_COLUMN_NAME = "REGISTERED_AGENT_TYPES"

    /**
     * A null answer from KktApi counts as no registered agents; only an exception switches to the
     * content-provider fallback.
     */
    fun getRegisteredAgents(context: Context): List<Agent.Type> =
        try {
            KktApi.getRegisteredAgentTypes(context) ?: emptyList()
        } catch (e: Exception) {
            getRegisteredAgents<Agent.Type>(context, REGISTERED_AGENT_TYPES_COLUMN_NAME)
        }

    fun getRegisteredSubAgents(context: Context): List<Subagent.Type> =

        try {
            KktApi.getRegisteredSubagentTypes(context) ?: emptyList()
        } catch (e: Exception) {
            getRegisteredAgents<Subagent.Type>(context, REGISTERED_SUBAGENT_TYPES_COLUMN_NAME)
        }

    /**
     * Each row's cell is a comma-separated list of ordinals, and every constant of T whose ordinal
     * appears is appended in declaration order, so "0,2" yields the constants with ordinals 0 and
     * 2. Ordinals with no constant are skipped, a null cell or cursor adds nothing, and a
     * non-integer entry makes parseInt throw out of the method.
     */
    private inline fun <reified T : Enum<T>> getRegisteredAgents(
        context: Context,
        agentTypeColumn: String
    ): List<T> {
        return mutableListOf<T>()
            .apply {
                context.contentResolver.query(
                    Uri.parse("content://ru.evotor.evotorpos.kkt"),
                    arrayOf(agentTypeColumn), null, null, null
                )
                    ?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val ordinals =
                                cursor.getString(0)
                                    ?.split(",")
                                    ?.map { Integer.parseInt(it) }
                                    ?: emptyList()

                            enumValues<T>()
                                .forEach<T> {
                                    if (ordinals.contains(it.ordinal)) {
                                        this.add(it)
                                    }
                                }
                        }
                    }
            }
    }
}
