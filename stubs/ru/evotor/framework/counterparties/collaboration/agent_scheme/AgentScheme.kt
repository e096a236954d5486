// Stand-in for the Evotor SDK, written for this build: the parties of the agent scheme.
package ru.evotor.framework.counterparties.collaboration.agent_scheme

data class Agent(val type: Type?, val phones: List<String>?, val shortName: String? = null, val inn: String? = null, val kpp: String? = null) : java.io.Serializable {
    enum class Type { AGENT, COMMISSIONER, ATTORNEY_IN_FACT, PAYMENT_AGENT, BANK_PAYMENT_AGENT }
}

data class Subagent(val type: Type, val phones: List<String>?) : java.io.Serializable {
    enum class Type { PAYMENT_SUBAGENT, BANK_PAYMENT_SUBAGENT }
}

data class Principal(val inn: String, val shortName: String, val phones: List<String>, val kpp: String? = null) : java.io.Serializable

data class TransactionOperator(val shortName: String?, val inn: String?, val phones: List<String>?, val addresses: List<String>?) : java.io.Serializable
