/*
 * Base for USB-attached devices: it opens a connection to the given device when constructed, lets
 * subclasses write bytes to an endpoint, and closes that connection on destroy.
 */
package ru.lorvabex.evotorhelpers.drivers

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

/**
 * Базовый класс USB устройства.
 *
 * @property context Контекст.
 * @property usbDevice [UsbDevice].
 * @property deviceIndex id устройства.
 */
abstract class AbstractUsbDevice(context: Context,
                                 val usbDevice: UsbDevice,
                                 deviceIndex: Int,
                                 val usbPortPath: String
) : AbstractDevice(context, deviceIndex) {

    protected val usbDeviceConnection: UsbDeviceConnection =
            (context.getSystemService(Context.USB_SERVICE) as UsbManager).openDevice(usbDevice)

    /**
     * Sends the whole array in bulk chunks: each pass copies the unsent tail and advances by the
     * count the transfer reports, e.g. 100 bytes go as 64 then 36. A negative count throws, and
     * synchronization keeps concurrent writes from interleaving.
     */
    @Synchronized
    protected fun writeData(endpoint: UsbEndpoint, data: ByteArray) {
        var pos = 0
        while (pos < data.size) {
            val b = data.copyOfRange(pos, data.size)
            val len = usbDeviceConnection.bulkTransfer(endpoint, b, b.size, 10000)
            if (len < 0)
                throw IllegalStateException("Ошибка передачи данных")
            pos += len
        }
    }

    override fun destroy() {
        usbDeviceConnection.close()
    }
}
