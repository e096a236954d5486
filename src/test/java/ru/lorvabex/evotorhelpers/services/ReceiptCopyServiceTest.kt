/*
 * Checks three things about ReceiptCopyService: it is declared as not exported, startService
 * queues a JobScheduler job for it, and its work prints a receipt copy with the expected lines.
 * TerminalStore and DeviceServiceConnector.printed hold the receipts, users, fiscal data and
 * printed output as static state that the service reads and writes. The test therefore fills them
 * first, and tearDown clears both. runWork creates the service and calls onHandleWork on a
 * separate thread, as JobIntentService does, then rethrows any failure so the test sees it.
 */
package ru.lorvabex.evotorhelpers.services

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.core.app.JobIntentService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.TerminalStore
import ru.evotor.framework.receipt.FiscalReceipt
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.users.User
import ru.lorvabex.evotorhelpers.PackageHelper
import ru.lorvabex.evotorhelpers.SellReceipt
import java.util.Date

/** ReceiptCopyService, declared for the host and enqueued as a caller does, printing a copy of a receipt from the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReceiptCopyServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        TerminalStore.reset(); DeviceServiceConnector.printed.clear()
    }

    /** Runs the queued work as the host does: the declared service created, its work handed over on a worker thread. */
    private fun runWork(intent: Intent) {
        val service = Robolectric.buildService(ReceiptCopyService::class.java).create().get()
        // onHandleWork is protected in JobIntentService, so it is reached through reflection with
        // isAccessible set.
        val handle = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        var failure: Throwable? = null
        // Method.invoke wraps exceptions in InvocationTargetException, and cause unwraps them.
        // join waits at most 10 seconds.
        Thread { try { handle.invoke(service, intent) } catch (e: Throwable) { failure = e.cause ?: e } }.apply { start(); join(10_000) }
        // Rethrown on the test thread so a failure inside the service fails the test.
        failure?.let { throw it }
    }

    @Test
    fun printsACopyWithTotalsTaxesPaymentsAndFiscalData() {
        // Not exported, so other apps cannot start or bind the service.
        assertTrue(app.packageManager.getServiceInfo(ComponentName(app, ReceiptCopyService::class.java), 0).exported.not())
        // The terminal host (EvotorPOS) whose receipts are read.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PackageHelper.PACKAGE_EVOTORPOS; versionName = "9.0.0" })
        SellReceipt.put()
        TerminalStore.putUser(User("user-1", "Петрова", "Анна", null, null, null, "role-1", "Кассир"))
        TerminalStore.authenticatedUserUuid = "user-1"
        TerminalStore.putKkt("00106700000001", null)
        // Fiscal data for receipt-1. Its first argument appears on the copy as ФД №42.
        TerminalStore.fiscalReceipts["receipt-1"] = listOf(FiscalReceipt(42, 5, "9999078900001234", 3141592653, "123", SellReceipt.date))

        // This only checks that a job is queued. The work itself is run by runWork below.
        ReceiptCopyService.startService(app, "receipt-1", 0, Receipt.Type.SELL)
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertEquals(ReceiptCopyService::class.java.name, scheduler.allPendingJobs.single().service.className)

        // RECEIPT_FISCAL is added to the default flags so the copy includes fiscal lines such as
        // ФД and ЗН ККТ. isThrowException = true so that errors are thrown out to runWork.
        runWork(Intent().putExtras(ReceiptCopyService.makeExtras(app, "receipt-1", 0, Receipt.Type.SELL,
            ReceiptCopyService.DEFAULT_FLAGS or ReceiptCopyService.RECEIPT_FISCAL, isThrowException = true)))

        // The last printed document is the copy.
        val text = DeviceServiceConnector.printed.last().text
        // After the 39.00 document discount: 270.00 on the coffee (VAT 20 %: 45.00), 81.00 on the bun (VAT 10 %: 7.36).
        listOf("КОПИЯ ЧЕКА", "Продажа №17", "Кофе", "Булка", "ОБЩАЯ СТОИМОСТЬ\\s+=400.00", "СКИДКА\\s+=49.00", "ИТОГ\\s+=351.00",
            "СУММА НДС 20%\\s+=45.00", "СУММА НДС 10%\\s+=7.36", "НАЛИЧНЫМИ\\s+=400.00", "СДАЧА\\s+=49.00",
            "ООО Ромашка", "ИНН: 7707083893", "ФД №42", "ЗН ККТ: 00106700000001", "/ Петрова Анна /")
            .forEach { assertTrue("no \"$it\" in\n$text", Regex(it).containsMatchIn(text)) }
    }
}
