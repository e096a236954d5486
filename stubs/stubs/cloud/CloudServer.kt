/*
 * Stand-in for the app's cloud server (Constants.SERVER_ROOT), which can't be had here: a small working
 * HTTP server that keeps what it is sent and answers from it. Written for this build from the app's calls.
 *
 * App endpoints:  /api/device/data (GET, POST: the terminal's tables merged in), /api/device/order?sinceGmt= (GET),
 *                 /api/device/order/{uuid} (PATCH state), /api/device/backup[/{uuid}] (POST, GET),
 *                 /api/mobile/activate (POST), /api/payment/ (POST) and /api/payment/{uuid} (GET, DELETE).
 * Its own calls:  PUT /stub/data (catalogue and settings), POST /stub/order (an external order),
 *                 GET /stub/order/{uuid}, POST /stub/code/{code} (registers an activation code),
 *                 POST /stub/payment/{uuid}/pay (stands for the customer paying).
 * Run: mvn -q exec:java -Dexec.mainClass=stubs.cloud.CloudServer -Dexec.args=8080
 */
package stubs.cloud

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPOutputStream

class CloudServer(port: Int = 0) {

    private class Backup(val uuid: String, val period: Long, val comment: String?, var gzip: Boolean) {
        var bytes = ByteArray(0)
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var data = JsonObject()
    private val orders = LinkedHashMap<String, JsonObject>()
    private val backups = LinkedHashMap<String, Backup>()
    private val codes = HashMap<String, JsonObject>()
    private val tokens = HashSet<String>()
    private val payments = LinkedHashMap<String, JsonObject>()

    val port: Int get() = server.address.port
    val root: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                reply(ex, 500, error(e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    fun start(): CloudServer = apply { server.start() }

    fun stop() = server.stop(0)

    // ---- the stand-in's own calls, also reachable over HTTP under /stub ----

    @Synchronized fun putData(json: String) { data = JsonParser.parseString(json).asJsonObject }

    @Synchronized fun addOrder(json: String): String {
        val order = JsonParser.parseString(json).asJsonObject
        if (!order.has("updatedAt")) order.addProperty("updatedAt", now())
        orders[order["uuid"].asString] = order
        return order["uuid"].asString
    }

    @Synchronized fun order(uuid: String): String? = orders[uuid]?.toString()

    @Synchronized fun registerCode(code: String): String {
        val token = UUID.randomUUID().toString()
        codes[code] = JsonObject().apply {
            addProperty("uuid", UUID.randomUUID().toString())
            addProperty("token", token)
            addProperty("user_uuid", UUID.randomUUID().toString())
            add("services", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("name", "payment"); addProperty("url", "$root/api/payment/"); addProperty("token", token)
                })
            })
        }
        return token
    }

    @Synchronized fun pay(uuid: String): Boolean {
        val payment = payments[uuid] ?: return false
        if (payment["state"].asString != "created") return false
        payment.addProperty("state", "paid")
        return true
    }

    @Synchronized fun payment(uuid: String): String? = payments[uuid]?.toString()

    @Synchronized fun backupCount(): Int = backups.size

    // ---- routing ----

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimEnd('/')
        val query = params(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val m = ex.requestMethod
        val parts = path.split('/').filter { it.isNotEmpty() }
        when {
            path == "/api/device/data" && m == "GET" -> reply(ex, 200, data)
            path == "/api/device/data" && m == "POST" -> {
                // online mode: the terminal's tables join the cloud's own (a uuid the cloud holds keeps its table)
                val tables = data["tables"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                val known = tables.map { it.asJsonObject["uuid"].asString }.toSet()
                json(body).asJsonObject["tables"].asJsonArray.filter { it.asJsonObject["uuid"].asString !in known }.forEach { tables.add(it) }
                data.add("tables", tables)
                reply(ex, 200, data)
            }
            path == "/api/device/order" && m == "GET" -> {
                val since = query["sinceGmt"]?.toLongOrNull() ?: 0
                reply(ex, 200, JsonArray().apply {
                    orders.values.filter { it["updatedAt"].asLong >= since }.forEach { add(it) }
                })
            }
            parts.size == 4 && path.startsWith("/api/device/order/") && m == "PATCH" -> {
                val order = orders[parts[3]] ?: return reply(ex, 404, error("Заказ не найден"))
                val request = json(body).asJsonObject
                order.add("state", request["state"])
                order.add("comment", request["comment"])
                order.addProperty("updatedAt", now())
                reply(ex, 200, order)
            }
            path.startsWith("/api/device/backup") && m == "POST" -> saveBackup(ex, parts.getOrNull(3), query["comment"], body)
            path == "/api/device/backup" && m == "GET" -> reply(ex, 200, JsonArray().apply {
                backups.values.sortedByDescending { it.period }.forEach { add(backupJson(it)) }
            })
            parts.size == 4 && path.startsWith("/api/device/backup/") && m == "GET" -> sendBackup(ex, parts[3], query)
            path == "/api/mobile/activate" && m == "POST" -> {
                val answer = codes[json(body).asJsonObject["code"]?.asString]
                    ?: return reply(ex, 400, error("Неверный код активации"))
                tokens.add(answer["token"].asString)
                reply(ex, 200, answer)
            }
            path.startsWith("/api/payment") -> payment(ex, m, parts.getOrNull(2), body)
            path == "/stub/data" && m == "PUT" -> { putData(String(body)); reply(ex, 200, data) }
            path == "/stub/order" && m == "POST" -> reply(ex, 200, orders[addOrder(String(body))]!!)
            parts.size == 3 && path.startsWith("/stub/order/") && m == "GET" ->
                reply(ex, orders[parts[2]]?.let { 200 } ?: 404, orders[parts[2]] ?: error("Заказ не найден"))
            parts.size == 3 && path.startsWith("/stub/code/") && m == "POST" ->
                reply(ex, 200, JsonObject().apply { addProperty("token", registerCode(parts[2])) })
            parts.size == 4 && path.startsWith("/stub/payment/") && parts[3] == "pay" && m == "POST" ->
                if (pay(parts[2])) reply(ex, 200, payments[parts[2]]!!) else reply(ex, 409, error("Платёж нельзя оплатить"))
            else -> reply(ex, 404, error("Нет такого пути: $m $path"))
        }
    }

    private fun payment(ex: HttpExchange, m: String, uuid: String?, body: ByteArray) {
        if (ex.requestHeaders.getFirst("Authorization") !in tokens) return reply(ex, 401, error("Сервис оплаты не активирован"))
        when {
            uuid == null && m == "POST" -> {
                val request = json(body).asJsonObject
                val id = request["uuid"].asString
                val payment = payments.getOrPut(id) {
                    JsonObject().apply {
                        addProperty("uuid", id)
                        addProperty("state", "created")
                        add("error", JsonNull.INSTANCE)
                        addProperty("qrcode", "$root/pay/$id")
                        addProperty("total", request["receipt"].asJsonObject["total"].asString)
                    }
                }
                reply(ex, 200, payment)
            }
            uuid != null && m == "GET" -> payments[uuid]?.let { reply(ex, 200, it) } ?: reply(ex, 404, error("Платёж не найден"))
            uuid != null && m == "DELETE" -> {
                val payment = payments[uuid] ?: return reply(ex, 404, error("Платёж не найден"))
                if (payment["state"].asString == "created") payment.addProperty("state", "canceled")
                reply(ex, 200, payment)
            }
            else -> reply(ex, 404, error("Нет такого пути"))
        }
    }

    private fun saveBackup(ex: HttpExchange, uuid: String?, comment: String?, body: ByteArray) {
        val gzip = ex.requestHeaders.getFirst("Content-Type")?.contains("gzip") == true
        val start = ex.requestHeaders.getFirst("X-Start")?.toLong()
        val backup = uuid?.let { backups[it] }
            ?: Backup(UUID.randomUUID().toString(), now(), comment, gzip).also { backups[it.uuid] = it }
        if (start == null) {
            backup.bytes = body
        } else {
            val size = ex.requestHeaders.getFirst("X-Size")?.toInt() ?: (start.toInt() + body.size)
            if (backup.bytes.size < size) backup.bytes = backup.bytes.copyOf(size)
            body.copyInto(backup.bytes, start.toInt())
        }
        reply(ex, 200, backupJson(backup))
    }

    private fun sendBackup(ex: HttpExchange, uuid: String, query: Map<String, String>) {
        val backup = backups[uuid] ?: return reply(ex, 404, error("Копия не найдена"))
        val bytes = if (query["gzip"] == "true" && !backup.gzip) gzip(backup.bytes) else backup.bytes
        val from = query["bytesFrom"]?.toInt()
        if (from == null) return send(ex, 200, bytes, "application/octet-stream")
        val to = minOf(query["bytesTo"]?.toInt() ?: bytes.lastIndex, bytes.lastIndex)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(from, to + 1), "application/octet-stream")
    }

    private fun backupJson(b: Backup) = JsonObject().apply {
        addProperty("uuid", b.uuid); addProperty("period", b.period); addProperty("comment", b.comment)
        addProperty("isLocal", false)
    }

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun now() = System.currentTimeMillis() / 1000

    private fun json(body: ByteArray): JsonElement = JsonParser.parseString(String(body, Charsets.UTF_8))

    private fun error(message: String) = JsonObject().apply { addProperty("message", message) }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement) =
        send(ex, code, gson.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = CloudServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Cloud stand-in listening on ${server.root}")
            CountDownLatch(1).await()
        }
    }
}
