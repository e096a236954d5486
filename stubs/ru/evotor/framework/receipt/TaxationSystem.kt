// Stand-in for the Evotor SDK, written for this build: the taxation systems of a print group.
package ru.evotor.framework.receipt

enum class TaxationSystem { COMMON, SIMPLIFIED_INCOME, SIMPLIFIELD_INCOME_OUTCOME, SINGLE_IMPUTED_INCOME, SINGLE_AGRICULTURE, PATENT }
