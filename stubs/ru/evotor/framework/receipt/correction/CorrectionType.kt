// Stand-in for the Evotor SDK, written for this build: the kind of a correction receipt.
package ru.evotor.framework.receipt.correction

enum class CorrectionType { BY_SELF, BY_PRESCRIPTION }
