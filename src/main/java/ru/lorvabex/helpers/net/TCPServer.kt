/*
 * Runs as its own thread, accepting connections on a port that is bound at construction. Each
 * socket is handed to processClient on a cached thread pool, where exceptions are printed and
 * dropped. close() ends the loop by closing the server socket, which makes accept() throw.
 */
package ru.lorvabex.helpers.net

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

abstract class TCPServer(val port: Int) : Thread() {
    @Volatile
    private var isRunning = false

    private val threadPool = Executors.newCachedThreadPool()
    private val socket = ServerSocket(port)

    override fun run() {
        isRunning = true

        try {
            while (isRunning) {
                val client = socket.accept()

                threadPool.execute {
                    try {
                        // processClient owns the client socket, and nothing here closes it.
                        processClient(client)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            isRunning = false
        }
    }

    fun close() {
        isRunning = false
        socket.close()
    }

    abstract fun processClient(client: Socket)
}
