/*
 * OkHttp resolver that keeps only IPv4 addresses from the system lookup.
 */
package ru.lorvabex.evotor.restaurant.helpers

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

class DnsV4Selector : Dns {
    /**
     * An IPv6-only host therefore resolves to an empty list. The lookup order of the system
     * addresses is kept.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        return Dns.SYSTEM.lookup(hostname)
            .mapNotNull {
                when (it) {
                    is Inet4Address -> it
                    else -> null
                }
            }
    }
}
