// Stand-in for the Evotor SDK, written for this build: a product mark of a position.
package ru.evotor.framework.receipt.position

sealed class Mark : java.io.Serializable {
    data class RawMark(val value: String) : Mark()
    data class MarkByFiscalTags(val productCode: String) : Mark()
}
