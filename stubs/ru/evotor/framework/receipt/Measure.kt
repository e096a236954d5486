// Stand-in for the Evotor SDK, written for this build: the unit of measure of a product or a receipt position.
package ru.evotor.framework.receipt

data class Measure(val name: String, val precision: Int, val code: Int) : java.io.Serializable {
    companion object
}
