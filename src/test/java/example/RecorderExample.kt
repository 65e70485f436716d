package example

import android.os.Looper
import app.recorder.sdk.core.api.Server
import app.recorder.sdk.core.di.RestHandlerLocator
import app.recorder.sdk.core.di.ServiceLocator
import app.recorder.sdk.core.util.RecorderSettings
import app.recorder.server.RecorderServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the recorder SDK's session against the server stand-in and prints the handshake. */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
    companion object {
        /** Lets the main looper run, where the SDK's REST answers arrive, until [done] holds (10 s at most). */
        fun awaitMain(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        /** Points the SDK at [server], hands it the app's context and sets the project and user. */
        fun startSdk(server: RecorderServer) {
            RestHandlerLocator.server = Server(server.host)
            ServiceLocator.context = RuntimeEnvironment.getApplication()
            RecorderSettings.apply {
                apiKey = "example-project"
                userIdentifier = "user-42"
                userProperties = mapOf("plan" to "gold")
                isUserIdentified = false
                isSessionUpdatePending = false
                lastRecorderResponse = null
            }
        }
    }

    @Test
    fun run() {
        RecorderServer().use { server ->
            startSdk(server)
            val session = ServiceLocator.sessionHandler.openSession("example-session")
            val handler = ServiceLocator.recorderApiHandler
            handler.sendSessionStart(false, session.sessionId)
            awaitMain { session.getRecorderResponse("0") != null }
            val json = RestHandlerLocator.jsonConversionHandler
            println("visitor id: " + ServiceLocator.visitorUtils.getVisitorId(session.sessionId))
            println("session data: " + json.toJson(session.sessionData))
            println("recorder response 0: " + json.toJson(session.getRecorderResponse("0")))
            println("user identified: " + RecorderSettings.isUserIdentified)

            RecorderSettings.lastUpdateTimestamp = 1_700_000_000_000
            RecorderSettings.lastUpdateDuration = 1500
            RecorderSettings.isSessionUpdatePending = true
            handler.sendSessionUpdate()
            awaitMain { !RecorderSettings.isSessionUpdatePending }
            server.received.forEach { println("server received: $it") }
        }
    }
}
