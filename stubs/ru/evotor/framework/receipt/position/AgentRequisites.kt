// Stand-in for the Evotor SDK, written for this build: a position's agent scheme requisites.
package ru.evotor.framework.receipt.position

import ru.evotor.framework.counterparties.collaboration.agent_scheme.Agent
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Principal
import ru.evotor.framework.counterparties.collaboration.agent_scheme.Subagent
import ru.evotor.framework.counterparties.collaboration.agent_scheme.TransactionOperator

data class AgentRequisites(
    val agent: Agent?,
    val subagent: Subagent?,
    val principal: Principal,
    val transactionOperator: TransactionOperator?
) : java.io.Serializable
