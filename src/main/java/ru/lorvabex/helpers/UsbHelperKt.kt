/*
 * Exposes a USB device's interfaces and an interface's endpoints as lists, building a new list
 * from the indexed getters on every access.
 */
@file:JvmName("UsbHelperKt")

package ru.lorvabex.helpers

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

inline val UsbDevice.interfaces: List<UsbInterface>
    get() = (0 until interfaceCount).map { this.getInterface(it) }

inline val UsbInterface.endpoints: List<UsbEndpoint>
    get() = (0 until endpointCount).map { this.getEndpoint(it) }
