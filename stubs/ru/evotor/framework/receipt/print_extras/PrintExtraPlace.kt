// Stand-in for the Evotor SDK, written for this build: where an extra printable goes in a printed receipt.
package ru.evotor.framework.receipt.print_extras

abstract class PrintExtraPlace

/** Under the summary of the print group with this identifier (all groups when null). */
data class PrintExtraPlacePrintGroupSummary(val printGroupId: String?) : PrintExtraPlace()

/** At the top of the print group with this identifier (all groups when null). */
data class PrintExtraPlacePrintGroupTop(val printGroupId: String?) : PrintExtraPlace()
