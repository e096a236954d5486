// Stand-in for the Evotor SDK, written for this build: the binder interfaces of device drivers (price printers, virtual and USB devices), served in-process.
package ru.evotor.devices.drivers

import android.hardware.usb.UsbDevice
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPricePrinterDriverService : IInterface {
    fun beforePrintPrices(deviceId: Int)
    fun printPrice(deviceId: Int, name: String?, price: String?, barcode: String?, data: String?)
    fun afterPrintPrices(deviceId: Int)

    abstract class Stub : Binder(), IPricePrinterDriverService {
        init { attachInterface(this, DESCRIPTOR) }
        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "ru.evotor.devices.drivers.IPricePrinterDriverService"

            /**
             * Only a binder from this process is found, through queryLocalInterface. Any other
             * binder gives null in this stub, whereas AIDL-generated asInterface wraps it in a
             * Proxy that forwards calls through transact.
             */
            @JvmStatic
            fun asInterface(binder: IBinder?): IPricePrinterDriverService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IPricePrinterDriverService
        }
    }
}

interface IVirtualDriverManagerService : IInterface {
    fun addNewVirtualDevice(): Int
    fun recreateNewVirtualDevice(deviceIndex: Int)
    fun destroy(deviceIndex: Int)

    abstract class Stub : Binder(), IVirtualDriverManagerService {
        init { attachInterface(this, DESCRIPTOR) }
        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "ru.evotor.devices.drivers.IVirtualDriverManagerService"
        }
    }
}

/** Creates and destroys a driver's devices for USB devices the host attached. */
interface IDriverManagerService : IInterface {
    fun addNewDevice(usbDevice: UsbDevice, usbPortPath: String): Int
    fun destroy(deviceIndex: Int)

    abstract class Stub : Binder(), IDriverManagerService {
        init { attachInterface(this, DESCRIPTOR) }
        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "ru.evotor.devices.drivers.IDriverManagerService"
        }
    }
}
