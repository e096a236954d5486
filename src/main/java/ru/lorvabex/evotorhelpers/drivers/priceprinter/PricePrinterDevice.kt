/*
 * Binds to a price-printer driver service, found by package, class and a fixed action, and hands
 * its interface to callers that are off the main thread. Binding and unbinding run as tasks on one
 * background thread shared by every instance. isConnected has three states: null while a bind is
 * pending, true after onServiceConnected, and false after a failed bind, a disconnect or an
 * unbind. waitInitService polls that flag until it leaves null, and getService builds on it.
 * Printer and PrinterType describe the driver components that are known.
 */
package ru.lorvabex.evotorhelpers.drivers.priceprinter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import ru.evotor.devices.commons.exception.DeviceServiceOperationOnMainThreadException
import ru.evotor.devices.commons.exception.ServiceNotConnectedException
import ru.evotor.devices.drivers.IPricePrinterDriverService

/**
 * Price printer driver
 */

class PricePrinterDevice(
    private val context: Context,
    private val packageName: String,
    private val className: String
) {
    /**
     * ioThread is a single-thread executor shared by all devices, so connect and disconnect tasks
     * from every instance run one at a time, in the order they were submitted.
     */
    companion object {
        // Известные принтеры
        private const val LABEL_PRINTER_PACKAGE = "ru.lorvabex.evotor.tsplprinter"
        private const val LABEL_PRINTER_CLASS = "ru.lorvabex.evotor.tsplprinter.TSPLPrinterService"
        private const val A4_PRINTER_PACKAGE = "ru.lorvabex.evotor.a4printer"
        private const val A4_PRINTER_CLASS = "ru.lorvabex.evotor.a4printer.DriverManagerService"
        // Action сервиса драйвера принтера ценников
        private const val ACTION = "ru.evotor.devices.drivers.PricePrinterService"

        // Общий фоновый поток для подключения и отключения сервиса
        private val ioThread: ExecutorService = Executors.newSingleThreadExecutor()
    }

    /**
     * Описание принтера
     */
    class Printer(val packageName: String, val className: String, val title: String) {
        /**
         * Equality uses only package and class and ignores the title, so two Printers with
         * different titles are equal; hashCode joins the same two fields, which keeps it
         * consistent with equals.
         */
        override fun equals(other: Any?): Boolean {
            return (
                other is Printer
                    && packageName == other.packageName && className == other.className
                )
        }

        override fun hashCode(): Int {
            return "$packageName|$className".hashCode()
        }

        /**
         * Returns only the title, and PrinterType.toString delegates here, so both render as the
         * human-readable name.
         */
        override fun toString(): String {
            return title
        }
    }

    /**
     * Здесь перечислены известные типы принтеров
     */
    enum class PrinterType(val printer: Printer) {
        LABEL(Printer(LABEL_PRINTER_PACKAGE, LABEL_PRINTER_CLASS, "Принтер этикеток")),
        A4(Printer(A4_PRINTER_PACKAGE, A4_PRINTER_CLASS, "Офисный принтер"));

        override fun toString(): String {
            return printer.toString()
        }
    }

    /**
     * Слушатель соединения с сервисом
     **/
    private val connectionListener = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            isConnected = true
            // asInterface wraps the raw binder so the driver's methods can be called on it.
            this@PricePrinterDevice.service = IPricePrinterDriverService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            isConnected = false
            // service is already null here, so the non-forced bind is not skipped and a reconnect
            // is always attempted after an unexpected loss.
            startInitConnection(false)
        }
    }

    /**
     * Драйвер принтера ценников
     */
    private var service: IPricePrinterDriverService? = null

    /**
     * Флаг соединения с сервисом
     **/
    @Volatile
    private var isConnected: Boolean? = null

    constructor(context: Context, printer: Printer) : this(context, printer.packageName, printer.className)

    /**
     * Подключение к сервису
     */
    fun startInitConnection(force: Boolean) {
        // The early return means a non-forced call does nothing while a service is held; force
        // rebinds even then.
        ioThread.execute {
            if (service != null && !force) return@execute

            val intent = Intent(ACTION)
            intent.setClassName(packageName, className)

            // Resetting to null marks the bind as pending, so waitInitService keeps waiting until
            // a callback or the failure branch below sets the flag.
            isConnected = null
            // Не запущено ни одного модуля с таким сервисом интентом
            if (!context.bindService(intent, connectionListener, Context.BIND_AUTO_CREATE)) {
                isConnected = false
            }
        }
    }

    /**
     * Ожидаем завершения попыток подключиться к сервису
     */
    fun waitInitService() {
        // The check comes first because the loop below blocks the calling thread by sleeping.
        DeviceServiceOperationOnMainThreadException.throwIfMainThread()
        if (isConnected != true) startInitConnection(false)

        // Polls every 10 ms with no timeout, until onServiceConnected, onServiceDisconnected or a
        // failed bind sets the flag.
        while (isConnected == null) Thread.sleep(10)

        // Both false and any value other than true end in this exception.
        if (isConnected != true) throw ServiceNotConnectedException("Unable to connect to DeviceService")
    }

    /**
     * Получение драйвера
     */
    fun getService(): IPricePrinterDriverService = waitInitService().let {
        // waitInitService returns Unit, so let only sequences the wait before the read; a null
        // service still throws.
        service ?: throw ServiceNotConnectedException("Unable to connect to DeviceService")
    }

    /**
     * Отключниемся от сервиса в Background потоке
     */
    fun startDeinitConnection() {
        // Queued on the same thread as binds, so an unbind runs after any bind submitted before
        // it.
        ioThread.execute {
            // Unbinding does not call onServiceDisconnected, so both service and isConnected are
            // cleared here.
            context.unbindService(connectionListener)
            service = null
            isConnected = false
        }
    }
}
