// Stand-in for the Evotor SDK, written for this build: the device service's exceptions.
package ru.evotor.devices.commons.exception

import android.os.Looper

open class DeviceServiceException(message: String?) : Exception(message)

class ServiceNotConnectedException(message: String?) : DeviceServiceException(message)

class DriverException(message: String?) : DeviceServiceException(message) {
    /** The driver's own text of the failure. */
    val driverMessage: String? get() = message
}

class DeviceServiceOperationOnMainThreadException : DeviceServiceException("Операцию с устройством нельзя выполнять в главном потоке.") {
    companion object {
        @JvmStatic
        fun throwIfMainThread() {
            if (Looper.myLooper() == Looper.getMainLooper()) throw DeviceServiceOperationOnMainThreadException()
        }
    }
}
