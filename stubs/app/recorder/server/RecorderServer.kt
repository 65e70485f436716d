// Stand-in for the session recorder's server, which can't be had here: a small HTTP server on this
// machine (127.0.0.1, a free port) that answers the SDK's calls from what they carry and keeps each
// request it received, so that a run can show them.
package app.recorder.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class RecorderServer : AutoCloseable {
    /** One request as received: its path, query, JSON body, or multipart parts by name. */
    class Request(val path: String, val query: Map<String, String>, val body: String, val parts: List<Pair<String, String>>) {
        override fun toString() = "POST $path $query ${if (parts.isEmpty()) body else parts.map { (name, content) -> "$name(${content.length} chars)" }}"
    }

    // The project's settings on the server's side.
    var recordingAllowed = true
    var userSyncEnabled = true
    var wifiOnly = false
    var config: Map<String, Any> = mapOf("maxRecordingSeconds" to 600)

    // Whether the server gives out visitor ids and recording ids; while down, it answers 503 to all.
    var issueVisitors = true
    var issueRecordings = true
    var down = false

    val received = CopyOnWriteArrayList<Request>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    private val recordings = AtomicInteger()

    val host: String
        get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun received(pathStart: String) = received.filter { it.path.startsWith(pathStart) }

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val bytes = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery?.split("&")?.associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }.orEmpty()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val parts = if (contentType.startsWith("multipart/form-data")) parseParts(bytes, contentType.substringAfter("boundary=")) else emptyList()
        val body = if (parts.isEmpty()) String(bytes) else ""
        received.add(Request(path, query, body, parts))
        val answer: Any? = when {
            down -> null
            path == "/v2/session/init" -> sessionData(gson.fromJson(body, JsonObject::class.java))
            path == "/v2/recording/check" -> recording(gson.fromJson(body, JsonObject::class.java), query["sid"])
            path == "/v2/user/properties" || path == "/v2/session/update" || path.startsWith("/v2/events/") || path == "/v2/recording/upload" -> mapOf("ok" to true)
            else -> null
        }
        val out = gson.toJson(answer).toByteArray()
        exchange.sendResponseHeaders(if (answer != null) 200 else if (down) 503 else 404, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    /** A visitor id kept or made, and the project's settings. */
    private fun sessionData(request: JsonObject): Map<String, Any?> {
        val visitorId = request.string("visitorId") ?: UUID.randomUUID().toString()
        return mapOf(
            "visitorId" to visitorId.takeIf { issueVisitors },
            "recordingAllowed" to recordingAllowed,
            "recording" to mapOf("id" to if (recordingAllowed) UUID.randomUUID().toString() else null),
            "endpoint" to mapOf("url" to "$host/v2/recording"),
            "sessionInfo" to mapOf("group" to (request.string("userIdentifier") ?: "anonymous")),
            "projectInfo" to mapOf("apiKey" to request.string("apiKey")),
            "settings" to mapOf("enabled" to userSyncEnabled),
            "uploadSettings" to mapOf("wifiOnly" to wifiOnly),
            "config" to mapOf("values" to config),
        )
    }

    /** The recording id kept or made, a new rid, and the sid kept or made. */
    private fun recording(params: JsonObject, sid: String?): Map<String, Any?> = if (!issueRecordings) emptyMap() else mapOf(
        "recordingId" to (params.string("recordingId") ?: UUID.randomUUID().toString()),
        "rid" to "rid-" + recordings.incrementAndGet(),
        "sid" to (sid?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()),
    )

    private fun parseParts(bytes: ByteArray, boundary: String): List<Pair<String, String>> =
        String(bytes, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).map { chunk ->
            val headers = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1] to String(content.toByteArray(Charsets.ISO_8859_1))
        }

    private fun JsonObject.string(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}
