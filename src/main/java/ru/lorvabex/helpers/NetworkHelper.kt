/*
 * Returns the device's Wi-Fi IPv4 address as text. It returns null when the Wi-Fi service or
 * connection info is missing, or when any step throws.
 */
package ru.lorvabex.helpers

import android.content.Context
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteOrder

object NetworkHelper {
    fun getWiFiAddress(context: Context): String? {
        try {
            val wifiManager = ContextCompat.getSystemService(context, WifiManager::class.java) ?: return null
            val wifiInfo = wifiManager.connectionInfo ?: return null
            val ipAddress = wifiInfo.ipAddress
            // WifiInfo keeps the first octet in the low byte. On little-endian devices the bytes
            // are reversed so that this octet becomes the high byte before the byte conversion.
            val ip = (if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) Integer.reverseBytes(ipAddress) else ipAddress)
            val b = BigInteger.valueOf(ip.toLong()).toByteArray()
            val addr = InetAddress.getByAddress(b)
            return addr.hostAddress
        } catch (e: Exception) {
            return null
        }
    }
}
