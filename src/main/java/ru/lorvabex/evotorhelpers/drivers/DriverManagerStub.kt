package ru.lorvabex.evotorhelpers.drivers

import android.hardware.usb.UsbDevice
import ru.evotor.devices.drivers.IDriverManagerService

/**
 * Создание и уничтожение устройств для USB-драйверов.
 * Каждый новый драйвер работает со своей реализацией [deviceService].
 *
 * @param T тип устройства.
 */
class DriverManagerStub<T : AbstractDevice>(private val deviceService: DeviceService<T>) : IDriverManagerService.Stub() {

    /**
     * The index comes from deviceService and is the one later passed to destroy.
     */
    override fun addNewDevice(usbDevice: UsbDevice, usbPortPath: String): Int {
        return deviceService.createNewDevice(usbDevice, usbPortPath)
    }

    /**
     * deviceIndex is a value returned by addNewDevice.
     */
    override fun destroy(deviceIndex: Int) {
        deviceService.destroy(deviceIndex)
    }
}
