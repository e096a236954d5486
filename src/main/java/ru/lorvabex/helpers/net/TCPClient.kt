/*
 * Connects a plain TCP socket to host and port and lets callers or subclasses write raw bytes.
 * open() must run before write(). close() flushes and closes the output, ignoring errors, then
 * closes the socket.
 */
package ru.lorvabex.helpers.net

import java.net.InetSocketAddress
import java.net.Socket

open class TCPClient(val host: String, val port: Int) : AutoCloseable {
    companion object {
        private const val TIMEOUT = 10000
    }

    private val socket = Socket()
    protected val output get() = socket.getOutputStream()
    protected val input get() = socket.getInputStream()

    fun open() {
        socket.connect(InetSocketAddress(host, port), TIMEOUT)
        // A linger of 10 seconds makes closing block up to that long while unsent data is
        // delivered.
        socket.setSoLinger(true, 10)
    }

    fun write(cmd: ByteArray) = output.write(cmd)

    override fun close() {
        // Errors while flushing the stream are ignored so the socket still gets closed
        try {
            output.run {
                flush()
                close()
            }
        } catch (e: Exception) { }
        socket.close()
    }
}
