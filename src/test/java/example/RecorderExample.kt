/*
 * Walks the recorder SDK through a session against a local RecorderServer. It configures the SDK,
 * opens a session and sends its start, then pushes a session update. Next it writes a recording
 * folder and an events batch to disk, uploads both, and prints what the server received. The
 * companion holds awaitMain and startSdk, which RecorderApiHandlerTest reuses. Because the SDK's
 * answers arrive on the main looper, each step that sends waits with awaitMain before reading
 * results.
 */
package example

import android.os.Looper
import api.upload.UploadApiHandler
import app.recorder.sdk.core.api.Server
import app.recorder.sdk.core.api.model.EventsRequest
import app.recorder.sdk.core.di.RestHandlerLocator
import app.recorder.sdk.core.di.ServiceLocator
import app.recorder.sdk.core.util.FileUtils
import app.recorder.sdk.core.util.RecorderSettings
import app.recorder.server.RecorderServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the recorder SDK's session against the server stand-in, uploads a recording and events, and prints what passed. */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
    companion object {
        /** Lets the main looper run, where the SDK's REST answers arrive, until [done] holds (10 s at most). */
        fun awaitMain(done: () -> Boolean) {
            // The deadline is only a limit: on timeout the loop ends quietly, and the caller's own
            // checks decide.
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                // Sleeping gives the HTTP threads time; idling then runs whatever they posted to
                // the main looper.
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        /** Points the SDK at [server], hands it the app's context and sets the project and user. */
        fun startSdk(server: RecorderServer) {
            // Built from the server's host, so every request goes to the free local port that
            // server bound.
            RestHandlerLocator.server = Server(server.host)
            ServiceLocator.context = RuntimeEnvironment.getApplication()
            RecorderSettings.apply {
                apiKey = "example-project"
                userIdentifier = "user-42"
                userProperties = mapOf("plan" to "gold")
                // Clears the flags an earlier run may have left, so user identification, pending
                // updates and the sid fallback all start from scratch.
                isUserIdentified = false
                isSessionUpdatePending = false
                lastRecorderResponse = null
            }
        }
    }

    @Test
    fun run() {
        // use closes the server when the block ends, also on failure.
        RecorderServer().use { server ->
            startSdk(server)
            val session = ServiceLocator.sessionHandler.openSession("example-session")
            val handler = ServiceLocator.recorderApiHandler
            handler.sendSessionStart(false, session.sessionId)
            // Recorder response 0 is stored only after both the session start and the recording
            // check have been answered.
            awaitMain { session.getRecorderResponse("0") != null }
            val json = RestHandlerLocator.jsonConversionHandler
            println("visitor id: " + ServiceLocator.visitorUtils.getVisitorId(session.sessionId))
            println("session data: " + json.toJson(session.sessionData))
            println("recorder response 0: " + json.toJson(session.getRecorderResponse("0")))
            println("user identified: " + RecorderSettings.isUserIdentified)

            // An update is sent only while isSessionUpdatePending is true, and sending clears the
            // flag, which the wait below watches.
            RecorderSettings.lastUpdateTimestamp = 1_700_000_000_000
            RecorderSettings.lastUpdateDuration = 1500
            RecorderSettings.isSessionUpdatePending = true
            handler.sendSessionUpdate()
            awaitMain { !RecorderSettings.isSessionUpdatePending }
            server.received.forEach { println("server received: $it") }

            val name = session.sessionId
            // Creates the folder for recording 0 of this session; the files written into it are
            // then uploaded by uploadRecording.
            val recording = FileUtils.getRecordingFolder(true, false, name, "0")
            File(recording, "video.mp4").writeBytes(ByteArray(2048) { it.toByte() })
            File(recording, "data.json").writeText("""{"startTimestamp":1700000000000,"width":1080,"height":1920}""")
            File(recording, "duration.txt").writeText("1500")
            FileUtils.getSessionFile(true, false, name).writeText(json.toJson(session.sessionData))
            val batch = File(FileUtils.getSessionEventsFolder(true, false, name), "batch-0.json")
            batch.writeText("""{"events":[{"name":"tap","timestamp":1700000000500,"properties":{"button":"buy"}}]}""")
            // The batch is parsed back into the request model, so uploadEventsBatch gets both the
            // file and its contents.
            val events = json.fromJson(batch.readText(), EventsRequest::class.java)
            val uploads = UploadApiHandler()
            uploads.uploadEventsBatch(batch, null, events, false, "0", name)
            // An upload counts as done once its file is gone; the recording folder below is waited
            // on the same way.
            awaitMain { !batch.exists() }
            uploads.uploadRecording(name, false, "0")
            awaitMain { !recording.exists() }
            server.received("/v2/events").forEach { println("server received: $it") }
            server.received("/v2/recording/upload").forEach { request ->
                println("server received: $request")
                // The video part is printed by its length only; the other parts are printed as
                // text.
                request.parts.forEach { (part, content) -> println("  part $part: " + if (part == "video_data") "${content.length} bytes" else content) }
            }
            // Lists every file still under the session file's parent folder after the uploads,
            // next to the visitor id still stored for the session.
            val left = FileUtils.getSessionFile(false, false, name).parentFile!!.walk().filter { it.isFile }.toList()
            println("files left for the session: $left; visitor id kept: " + ServiceLocator.visitorUtils.getVisitorId(name))
        }
    }
}
