/*
 * Sends one request per execute call to the server at MobileServer.LISTEN_PORT over TCP, on a
 * thread pool shared by all clients. It writes the request type, a JSON header carrying the token
 * and the JSON body as three lines, then reads three reply lines and parses them into a response.
 * Each outcome reaches the callback through runOnUiThread.
 */
package ru.lorvabex.evotor.restaurant.mobile.net

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.mobile.data.BaseRequest
import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse
import ru.lorvabex.helpers.runOnUiThread
import ru.lorvabex.helpers.net.TCPClient

class MobileClient(
        host: String,
        private val token: String
) : TCPClient(host, MobileServer.LISTEN_PORT) {

    fun <T : BaseRequest> execute(request: BaseRequest, callback: Callback<T>) {
        threadPool.execute {
            try {
                open()
                use {
                    // Line protocol: type, auth header, body; the reply is read while the writer is still open
                    val response = output.bufferedWriter().use {
                        it.write(request.type.name)
                        it.newLine()

                        it.write(ServerAPI.GSON.toJson(mapOf(
                                "Authorization" to token
                        )))
                        it.newLine()

                        it.write(ServerAPI.GSON.toJson(request))
                        it.newLine()

                        it.flush()

                        input.bufferedReader().use {
                            val method = it.readLine()
                            // The second reply line is read and ignored; only method and JSON
                            // reach parseResponse.
                            it.readLine()
                            val json = it.readLine()

                            BaseRequest.parseResponse(method, json)
                        }
                    }

                    // A server ErrorResponse is reported as a failure wrapped in ApiException.
                    if (response is ErrorResponse) {
                        runOnUiThread {
                            callback.onRequestFailed(ApiException(response))
                        }
                    } else {
                        runOnUiThread {
                            callback.onRequestSuccess(response as T)
                        }
                    }
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    callback.onRequestFailed(ex)
                }
            } finally {
                // Runs on every path, including when open throws, so onRequestCompleted always
                // follows.
                runOnUiThread {
                    callback.onRequestCompleted()
                }
            }
        }
    }

    /**
     * Contravariant in T, so a callback accepting a broader reply type fits a narrower one.
     */
    interface Callback<in T : BaseRequest> {
        fun onRequestSuccess(data: T)
        fun onRequestFailed(ex: Exception)
        fun onRequestCompleted()
    }

    companion object {
        /**
         * One cached pool for all clients: idle threads are reused, new ones created when none is
         * free.
         */
        private val threadPool: ExecutorService = Executors.newCachedThreadPool()
    }
}
