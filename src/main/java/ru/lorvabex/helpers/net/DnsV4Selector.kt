/*
 * Resolves hostnames with OkHttp's system resolver and returns only the IPv4 addresses, which may
 * leave an empty list.
 */
package ru.lorvabex.helpers.net

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

class DnsV4Selector : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        return Dns.SYSTEM
                .lookup(hostname)
                .filterIsInstance<Inet4Address>()
    }
}
