/*
 * Checks that OpenReceiptCommandHelper.clear replaces the terminal's open receipt of a type with
 * an empty receipt under a new uuid. The test opens a sell receipt with one position through
 * OpenSellReceiptCommand, clears it, and checks the new receipt and that the old one is gone. It
 * then clears every other receipt type and counts the callbacks. All checks go through
 * TerminalStore: openReceipts maps each type to a receipt uuid, and receipts maps uuids to
 * receipts.
 */
package ru.lorvabex.evotorhelpers.commands

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.action.command.open_receipt_command.OpenSellReceiptCommand
import ru.evotor.framework.core.action.event.receipt.changes.position.PositionAdd
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Receipt
import java.math.BigDecimal

/** OpenReceiptCommandHelper.clear from a selling app's screen: the terminal's open receipt of that type is replaced by an empty one. */
@RunWith(RobolectricTestRunner::class)
class OpenReceiptCommandHelperTest {

    @After
    fun tearDown() = TerminalStore.reset()

    /**
     * Null when no receipt of that type is open or its uuid is missing from receipts.
     */
    private fun openReceipt(type: Receipt.Type) = TerminalStore.openReceipts[type]?.let { TerminalStore.receipts[it] }

    @Test
    fun clearLeavesAnEmptyReceiptOfEachType() {
        // A plain Activity is enough as the context the commands run from.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val coffee = Position.Builder.newInstance("pos-1", "product-1", "Кофе", Measure("шт", 0, 0), BigDecimal("150"), BigDecimal.ONE).build()
        // Opens a sell receipt holding the coffee; the callback is ignored because the store is
        // read directly afterwards.
        OpenSellReceiptCommand(listOf(PositionAdd(coffee)), null, null).process(activity, IntegrationManagerCallback { })
        val filled = openReceipt(Receipt.Type.SELL)!!
        assertEquals(1, filled.positions.size)

        // Counts the callbacks, so the test can check that clear reports back for each type.
        var cleared = 0
        OpenReceiptCommandHelper.clear(activity, Receipt.Type.SELL) { cleared++ }
        val empty = openReceipt(Receipt.Type.SELL)!!
        assertNotEquals(filled.header.uuid, empty.header.uuid)
        assertTrue(empty.positions.isEmpty())
        // The replaced receipt is removed from the store, not just unlinked from openReceipts.
        assertTrue(filled.header.uuid !in TerminalStore.receipts)

        // Every type has its own command, corrections included; each reports back.
        Receipt.Type.values().filter { it != Receipt.Type.SELL }.forEach { OpenReceiptCommandHelper.clear(activity, it) { cleared++ } }
        // One callback per call: SELL plus each other type.
        assertEquals(Receipt.Type.values().size, cleared)
        assertEquals(Receipt.Type.values().toSet(), TerminalStore.openReceipts.keys)
        // After clearing, the receipt open for each type exists in the store and has no positions.
        assertTrue(TerminalStore.openReceipts.values.all { TerminalStore.receipts[it]!!.positions.isEmpty() })
    }
}
