package ru.lorvabex.evotorhelpers.drivers

import ru.evotor.devices.drivers.IVirtualDriverManagerService

/**
 * Создание и уничтожение устройств для виртуальных драйверов.
 * Каждый новый драйвер работает со своей реализацией [deviceService].
 *
 * @param T тип устройства.
 */
class VirtualDriverManagerStub<T : AbstractDevice>(private val deviceService: DeviceService<T>) : IVirtualDriverManagerService.Stub() {

    /**
     * Calls arrive through the binder and are delegated unchanged to the service, so each driver's
     * service owns its own device map.
     */
    override fun destroy(deviceIndex: Int) {
        deviceService.destroy(deviceIndex)
    }

    override fun addNewVirtualDevice(): Int {
        return deviceService.createNewVirtualDevice()
    }

    override fun recreateNewVirtualDevice(deviceIndex: Int) {
        deviceService.recreateVirtualDevice(deviceIndex)
    }
}
