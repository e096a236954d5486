/*
 * Exercises the driver side of the devices framework in two ways. The first test binds a
 * DeviceService subclass as the host would and uses its IVirtualDriverManagerService binder to
 * add, destroy and recreate virtual devices. It checks the indices handed out and how lookups by
 * id behave afterwards. The second test registers an in-process IPricePrinterDriverService binder
 * under the label printer's component and runs PrintLabelsWorker through a WorkManager with its
 * own configuration. It then polls until the unique work finishes and checks the worker's output
 * and the calls the driver recorded.
 */
package ru.lorvabex.evotorhelpers.drivers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evotor.devices.drivers.IPricePrinterDriverService
import ru.evotor.devices.drivers.IVirtualDriverManagerService
import ru.evotor.framework.receipt.Measure
import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.data.Label
import ru.lorvabex.evotorhelpers.drivers.priceprinter.PricePrinterDevice
import ru.lorvabex.evotorhelpers.drivers.priceprinter.PrintJob
import ru.lorvabex.evotorhelpers.drivers.priceprinter.PrintLabelsWorker
import ru.lorvabex.evotorhelpers.retrofit.Serializer
import java.math.BigDecimal
import java.time.Duration
import java.util.concurrent.Executors

/** A driver's DeviceService bound by the host, and labels printed by PrintLabelsWorker on a price printer driver. */
@RunWith(RobolectricTestRunner::class)
class DriversTest {
    /**
     * Read on each use, because Robolectric creates a fresh application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A minimal device that records destroy(), so the test can see when the service tears it down,
     * and exposes the base class's deviceIndex.
     */
    class Device(context: Context, index: Int) : AbstractVirtualDevice(context, index) {
        var destroyed = false
        override fun destroy() { destroyed = true }
        val index get() = deviceIndex
    }

    /** What a driver app writes: its device service. */
    class Service : DeviceService<Device>() {
        /**
         * Both factories build the same test device with the index the service passes in.
         */
        override fun createDevice(usbDevice: UsbDevice, currentIndex: Int, usbPortPath: String) = Device(this, currentIndex)
        override fun createVirtualDevice(currentIndex: Int) = Device(this, currentIndex)
        /**
         * Lets the test call getMyDevice. For an unknown id it throws, as the message check below
         * shows.
         */
        fun device(id: Int) = getMyDevice(id)
    }

    @Test
    fun hostCreatesAndDestroysVirtualDevicesThroughTheBinder() {
        val service = Robolectric.buildService(Service::class.java).create().get()
        // An unrecognised action gets a null binder.
        assertNull(service.onBind(Intent("unknown")))
        val manager = service.onBind(Intent("ru.evotor.devices.drivers.VirtualDriverManager")) as IVirtualDriverManagerService
        // Indices are handed out in order from 0: the first add gets 0 and the second gets 1.
        assertEquals(0, manager.addNewVirtualDevice())
        assertEquals(1, manager.addNewVirtualDevice())
        val first = service.device(0)!!
        // Destroying id 0 calls that device's destroy() and removes it from the service's devices.
        manager.destroy(0)
        assertTrue(first.destroyed)
        // -1 is the first device left; a destroyed one is gone.
        assertEquals(1, service.device(-1)!!.index)
        assertEquals("Устройство с id 0 не найдено. Удалите устройство из оборудования и добавьте вновь.",
            runCatching { service.device(0) }.exceptionOrNull()?.message)
        // Recreating id 1 uses no new index, and the destroyed index 0 is not reused, so the next
        // add gets 2.
        manager.recreateNewVirtualDevice(1)
        assertEquals(2, manager.addNewVirtualDevice())
    }

    @Test
    fun labelsArePrintedOnThePricePrinter() {
        // The price printer driver app: it records what it is asked to print.
        val printed = mutableListOf<String>()
        val driver = object : IPricePrinterDriverService.Stub() {
            override fun beforePrintPrices(deviceId: Int) { printed += "before" }
            // data carries the serialized print job that is parsed below, so !! fails at once if
            // the worker sends none.
            override fun printPrice(deviceId: Int, name: String?, price: String?, barcode: String?, data: String?) { printed += data!! }
            override fun afterPrintPrices(deviceId: Int) { printed += "after" }
        }
        // The label printer type names the package and class of the driver service that the worker
        // binds to.
        val printer = PricePrinterDevice.PrinterType.LABEL.printer
        // Any bindService to that component now connects to the driver object above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(printer.packageName, printer.className), driver)
        // Work runs on its own thread while WorkManager's internal tasks run synchronously, so the
        // loop below keeps idling the main looper while the worker thread progresses.
        val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        // Replaces the WorkManager singleton so that PrintLabelsWorker.start enqueues into this
        // configuration.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))

        // The position's quantity is one. The number of copies comes from the Label below.
        val milk = Position.Builder.newInstance("pos-1", "product-1", "Молоко", Measure("шт", 0, 0), BigDecimal("89.90"), BigDecimal.ONE).build()
        // Three copies of one position.
        PrintLabelsWorker.start(app, listOf(Label(milk, 3)), printer)
        val deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        // Polls for at most 10 seconds. Each pass advances the main looper by 20 ms of clock time
        // and sleeps 10 ms of real time so the worker thread can run.
        while (WorkManager.getInstance(app).getWorkInfosForUniqueWork("PrintLabelsWork").get().none { it.state.isFinished }) {
            assertTrue("the labels were not printed in time", System.nanoTime() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
        }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PrintLabelsWork").get().single()
        assertEquals(work.outputData.toString(), WorkInfo.State.SUCCEEDED, work.state)
        // LABELS_COUNT_KEY reports 1 for the single Label, even though that label asked for three
        // copies.
        assertEquals(1, work.outputData.getInt(PrintLabelsWorker.LABELS_COUNT_KEY, 0))
        // A probe (before/after), then the job: one position a copy.
        assertEquals(listOf("before", "after", "before"), printed.take(3))
        assertEquals("after", printed.last())
        // printed[3] is the first data string, coming after the probe's before/after and the job's
        // own before.
        val job = Serializer.GSON.fromJson(printed[3], PrintJob::class.java)
        assertEquals(PrintJob.Type.Positions, job.type)
        // Each copy becomes its own entry in the job, so count 3 yields three entries named
        // Молоко.
        assertEquals(listOf("Молоко", "Молоко", "Молоко"), job.getPositions().map { it.name })
    }
}
