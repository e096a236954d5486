package ru.lorvabex.evotorhelpers.cache

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The cache's queue of receipts: oldest first, a receipt queued once, taken out by uuid. */
@RunWith(RobolectricTestRunner::class)
class ReceiptQueueTest {

    @Test
    fun queueKeepsReceiptsOnceInTheirOrder() {
        val db = CacheDatabase.getInstance(RuntimeEnvironment.getApplication()).writableDatabase
        ReceiptQueue("r-2", 200).write(db)
        ReceiptQueue("r-1", 100).write(db)
        ReceiptQueue("r-3", 300).write(db)
        // Queued again with an earlier time: the first entry and its place stay.
        ReceiptQueue("r-3", 50).write(db)
        // Ordered by time, 100, 200, 300. Had r-3 taken the time 50, it would come first.
        assertEquals(listOf("r-1", "r-2", "r-3"), ReceiptQueue.select(db))

        ReceiptQueue.delete(db, listOf("r-1", "r-3"))
        // An empty list deletes nothing and must not throw.
        ReceiptQueue.delete(db, emptyList())
        assertEquals(listOf("r-2"), ReceiptQueue.select(db))
    }
}
