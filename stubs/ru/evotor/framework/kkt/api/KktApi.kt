// Stand-in for the Evotor SDK, written for this build: the KKT's registration data, read from TerminalStore's KKT table (filled by TerminalStore.putKkt).
package ru.evotor.framework.kkt.api

import android.content.Context
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Agent
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Subagent
import ru.evotor.framework.kkt.FfdVersion

/**
 * Each method here ignores its context argument and reads TerminalStore's KKT table, unlike the
 * Evotor SDK's KktApi, which queries the terminal through the context's content resolver.
 */
object KktApi {
    private fun read(column: String): String? =
        TerminalStore.db.query("KKT", arrayOf(column), null, null, null, null, null).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    private inline fun <reified T : Enum<T>> ordinals(column: String): List<T>? =
        read(column)?.split(",")?.filter { it.isNotBlank() }?.map { enumValues<T>()[it.trim().toInt()] }

    @JvmStatic
    fun receiveKktSerialNumber(context: Context): String? = read("SERIAL_NUMBER")

    @JvmStatic
    fun getRegisteredFfdVersion(context: Context): FfdVersion? = read("FFD_VERSION")?.let { FfdVersion.valueOf(it) }

    @JvmStatic
    fun getRegisteredAgentTypes(context: Context): List<Agent.Type>? = ordinals("REGISTERED_AGENT_TYPES")

    @JvmStatic
    fun getRegisteredSubagentTypes(context: Context): List<Subagent.Type>? = ordinals("REGISTERED_SUBAGENT_TYPES")
}
