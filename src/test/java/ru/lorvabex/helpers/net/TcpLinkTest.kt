/*
 * Pits TCPServer against TCPClient on loopback ports. Each test picks a port, starts a TCPServer
 * subclass whose processClient sets how the peer behaves, and uses LineClient to send one
 * newline-ended line and read one back. Servers are recorded as they start, so @After closes every
 * one even when an assertion fails first.
 */
package ru.lorvabex.helpers.net

import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TCPServer and TCPClient on loopback: a request and its reply, a closed and a silent peer. */
class TcpLinkTest {

    /**
     * Binding port 0 makes the system choose a free port, which is released again when use closes
     * the socket.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Sends one line and reads one line back, as MobileClient does. */
    private class LineClient(port: Int) : TCPClient("127.0.0.1", port) {
        fun send(line: String) = write("$line\n".toByteArray())
        /**
         * Reads up to the next newline; readLine gives null once the peer has closed and nothing
         * more is buffered.
         */
        fun readLine(): String? = input.bufferedReader().readLine()
    }

    private val servers = mutableListOf<TCPServer>()

    /**
     * Registers the server for cleanup before starting it, and returns it so creation and start
     * fit in one expression.
     */
    private fun <T : TCPServer> T.started(): T = also { servers += it; it.start() }

    @After
    fun stopServers() = servers.forEach { it.close() }

    @Test
    fun aRequestGetsItsReply() {
        val port = freePort()
        val server = object : TCPServer(port) {
            // Answers the request line with "pong" plus the same text; use closes the socket
            // afterwards.
            override fun processClient(client: Socket) = client.use {
                val line = it.getInputStream().bufferedReader().readLine()
                it.getOutputStream().write("pong $line\n".toByteArray())
            }
        }.started()

        LineClient(port).use { client ->
            client.open()
            client.send("ping")
            assertEquals("pong ping", client.readLine())
        }

        // close() must end the accept loop; join waits up to 2 s for the server thread before
        // isAlive is checked.
        server.close()
        server.join(2000)
        assertFalse("accept loop still running after close()", server.isAlive)
    }

    @Test(expected = ConnectException::class)
    fun nobodyListeningFailsToOpen() {
        // freePort has already released the port, so nobody listens there and open() fails.
        LineClient(freePort()).use { it.open() }
    }

    @Test
    fun aPeerThatClosesWithoutReplyGivesEndOfStream() {
        val port = freePort()
        object : TCPServer(port) {
            // The accepted socket is closed without any read or reply.
            override fun processClient(client: Socket) = client.close()
        }.started()

        LineClient(port).use { client ->
            client.open()
            client.send("ping")
            // The server's close reaches the client as end of stream, so readLine gives null.
            assertNull(client.readLine())
        }
    }

    @Test
    fun aSilentPeerLeavesTheReadWaitingUntilItCloses() {
        val port = freePort()
        val accepted = CountDownLatch(1)
        var peer: Socket? = null
        object : TCPServer(port) {
            /**
             * Keeps the accepted socket open without answering, and signals the test that the
             * accept happened.
             */
            override fun processClient(client: Socket) {
                peer = client
                accepted.countDown()
            }
        }.started()

        LineClient(port).use { client ->
            client.open()
            client.send("ping")
            assertTrue(accepted.await(2, TimeUnit.SECONDS))

            // A non-null start value lets the final null check prove that readLine really
            // returned.
            var reply: String? = "unset"
            // The read runs on its own thread so the test can see it still blocked after 300 ms.
            val reader = Thread { reply = client.readLine() }.apply { start() }
            reader.join(300)
            // TCPClient sets no read timeout: without an answer the read just waits
            assertTrue(reader.isAlive)

            // Closing the server side ends the blocked read with end of stream, so the reader
            // thread finishes with null.
            peer!!.close()
            reader.join(2000)
            assertFalse(reader.isAlive)
            assertNull(reply)
        }
    }
}
