/*
 * Sends the SDK's POST requests. The named calls build a URL from the current server host and pass
 * a request object to postJson, which writes it as JSON; sendRecording writes multipart parts
 * instead. Both paths end in post, which queues the work on one daemon thread, so requests go out
 * one at a time in the order they were made. post turns each exchange into either an onSuccess or
 * an onFailure closure and posts it to the main Looper, so one of the two callbacks runs on the
 * main thread.
 */
package app.recorder.sdk.core.api

import android.os.Handler
import android.os.Looper
import app.recorder.sdk.core.api.client.request.part.Part
import app.recorder.sdk.core.api.model.AckResponse
import app.recorder.sdk.core.api.model.EventsRequest
import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData
import app.recorder.sdk.core.api.model.SessionEventRequest
import app.recorder.sdk.core.api.model.SessionInitRequest
import app.recorder.sdk.core.api.model.SessionRequestParams
import app.recorder.sdk.core.api.model.SessionUpdateRequest
import app.recorder.sdk.core.api.rest.query.RequestParam
import app.recorder.sdk.core.core.event.model.Event
import app.recorder.sdk.core.di.RestHandlerLocator
import app.recorder.sdk.core.json.JsonConversionHandler
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The SDK's REST client. Each call runs on a background thread over HTTP to [RestHandlerLocator.server],
 * and its callback runs on the main thread.
 */
class RestHandler(private val json: JsonConversionHandler) {
    interface Callback<T> {
        fun onSuccess(statusCode: Int, responseBody: T)

        fun onFailure(exception: Exception)
    }

    /**
     * With a single thread, queued requests run strictly in order, and as a daemon it does not
     * keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "recorder-rest").apply { isDaemon = true } }

    /**
     * Read on every call, so a later change to RestHandlerLocator.server takes effect; it throws
     * if server was never set.
     */
    private val host: String
        get() = RestHandlerLocator.server.host

    fun initSession(request: SessionInitRequest, callback: Callback<SessionData>) =
        postJson("$host/v2/session/init", emptyList(), request, SessionData::class.java, callback)

    fun checkRecording(params: SessionRequestParams, queries: List<RequestParam>, callback: Callback<RecorderResponse>) =
        postJson("$host/v2/recording/check", queries, params, RecorderResponse::class.java, callback)

    fun sendUserProperties(request: SessionEventRequest, callback: Callback<AckResponse>) =
        postJson("$host/v2/user/properties", emptyList(), request, AckResponse::class.java, callback)

    fun updateSession(request: SessionUpdateRequest, callback: Callback<AckResponse>) =
        postJson("$host/v2/session/update", emptyList(), request, AckResponse::class.java, callback)

    /** Posts the parts of a recording as multipart form data. */
    fun sendRecording(url: String, parts: List<Part>, queries: List<RequestParam>, callback: Callback<Void>) {
        // A random UUID as boundary makes a clash with part content unlikely.
        val boundary = UUID.randomUUID().toString()
        post(url, queries, "multipart/form-data; boundary=$boundary", null, callback) { out ->
            for (part in parts) {
                // Only parts with a file name, such as FilePart, add a filename attribute; for
                // StringPart this is an empty string.
                val fileName = part.fileName?.let { "; filename=\"$it\"" }.orEmpty()
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"$fileName\r\n\r\n".toByteArray())
                part.writeContent(out)
                out.write("\r\n".toByteArray())
            }
            // The closing delimiter carries two trailing dashes and ends the body after the last
            // part.
            out.write("--$boundary--\r\n".toByteArray())
        }
    }

    fun sendEvents(url: String, events: List<Event>, queries: List<RequestParam>, callback: Callback<AckResponse>) =
        postJson(url, queries, EventsRequest(events), AckResponse::class.java, callback)

    private fun <T> postJson(url: String, queries: List<RequestParam>, body: Any, type: Class<T>, callback: Callback<T>) =
        post(url, queries, "application/json; charset=utf-8", type, callback) { it.write(json.toJson(body).toByteArray()) }

    /** Posts a body to [url] with [queries]; a status outside 2xx is a failure. With no [type] the answer is not read. */
    private fun <T> post(url: String, queries: List<RequestParam>, contentType: String, type: Class<T>?, callback: Callback<T>, writeBody: (OutputStream) -> Unit) {
        executor.execute {
            val outcome: () -> Unit = try {
                // Example: queries a=1 and b="x y" give ?a=1&b=x+y, since URLEncoder turns spaces
                // into plus signs. No queries leave the URL as given.
                val query = if (queries.isEmpty()) "" else queries.joinToString("&", "?") { encode(it.key) + "=" + encode(it.value) }
                val connection = URL(url + query).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use(writeBody)
                val status = connection.responseCode
                // A non-2xx status is thrown so that it reaches the catch and becomes onFailure,
                // just as a network error does.
                if (status !in 200..299) throw IOException("$url answered $status")
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                // With a null type, as for sendRecording, the text is not parsed and onSuccess
                // gets null; the cast is unchecked.
                @Suppress("UNCHECKED_CAST")
                val responseBody = (if (type == null) null else json.fromJson(text, type)) as T
                { callback.onSuccess(status, responseBody) }
            } catch (e: Exception) {
                { callback.onFailure(e) }
            }
            // The outcome is built first, so the callback runs outside the try, and an exception
            // thrown inside it never becomes a second onFailure.
            Handler(Looper.getMainLooper()).post(outcome)
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
