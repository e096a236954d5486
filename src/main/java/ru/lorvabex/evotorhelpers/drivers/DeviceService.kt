/*
 * A bound service that hosts driver device instances. onBind picks a binder stub by intent action,
 * and those stubs call back into the create, recreate and destroy methods here. They share the
 * instances map keyed by device index and an atomic counter that issues indices upward from 0.
 * Subclasses build the concrete devices in createDevice and createVirtualDevice.
 */
package ru.lorvabex.evotorhelpers.drivers

import android.app.Service
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.IBinder

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Сервис устройств.
 *
 * @param T тип устройства.
 */
abstract class DeviceService<T : AbstractDevice> : Service() {

    /**
     * Список устройств.
     */
    protected val instances: MutableMap<Int, T> = LinkedHashMap<Int, T>()

    /**
     * Next index to issue; getAndIncrement and the compare-and-set in recreateVirtualDevice only
     * ever raise it.
     */
    private val newDeviceIndex = AtomicInteger(0)

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Other actions get null, so the bind offers no interface.
        return when (intent.action) {
            "ru.evotor.devices.drivers.VirtualDriverManager" -> VirtualDriverManagerStub(this)
            "ru.evotor.devices.drivers.DriverManager" -> DriverManagerStub(this)
            else -> null
        }
    }

    open fun createNewDevice(usbDevice: UsbDevice, usbPortPath: String): Int {
        val instanceId = getInstanceId(usbDevice, usbPortPath)
        instances[instanceId] = createDevice(usbDevice, instanceId, usbPortPath)
        return instanceId
    }

    open fun createNewVirtualDevice(): Int {
        val instanceId = getInstanceId(null, null)
        instances[instanceId] = createVirtualDevice(instanceId)
        return instanceId
    }

    open fun recreateVirtualDevice(deviceIndex: Int) {
        if (instances.containsKey(deviceIndex)) {
            destroy(deviceIndex)
        }
        // If the recreated index is at or above the next one to be issued, the counter is advanced
        // past it so a later new device does not reuse it; lower indices leave the counter untouched.
        do {
            val current = newDeviceIndex.get()
        } while (current <= deviceIndex && !newDeviceIndex.compareAndSet(current, deviceIndex + 1))
        // The device is rebuilt under the caller's index, not a newly issued one.
        instances[deviceIndex] = createVirtualDevice(deviceIndex)
    }

    protected fun getInstanceId(usbDevice: UsbDevice?, usbPortPath: String?): Int {
        return newDeviceIndex.getAndIncrement()
    }

    protected abstract fun createDevice(usbDevice: UsbDevice, currentIndex: Int, usbPortPath: String): T

    protected abstract fun createVirtualDevice(currentIndex: Int): T

    /**
     * An id of -1 returns the first device in insertion order, since the map is a LinkedHashMap. A
     * missing device throws IllegalArgumentException rather than returning null.
     */
    open fun getMyDevice(instanceId: Int): T? {
        // Для id = -1 берётся первое из устройств
        val device = if (instanceId == -1) {
            instances.values.firstOrNull()
        } else {
            instances[instanceId]
        }
        if (device != null) {
            return device
        } else {
            throw IllegalArgumentException("Устройство с id $instanceId не найдено. Удалите устройство из оборудования и добавьте вновь.")
        }
    }

    /**
     * An unknown id makes getMyDevice throw, which is swallowed, so the map entry is still
     * removed. Errors from the device's own destroy are swallowed the same way.
     */
    open fun destroy(instanceId: Int) {
        try {
            getMyDevice(instanceId)?.destroy()
        } catch (ignore: Exception) {
        }

        instances.remove(instanceId)
    }
}
