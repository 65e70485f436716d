/*
 * Robolectric tests of UploadApiHandler against a local RecorderServer. Each test starts the SDK
 * on that server, opens a fresh session with one recorder response at order 0, mirrors it in the
 * shared CacheHandler and writes the session file. The tests then write recording folders and
 * event batches to disk and call uploadRecording or uploadEventsBatch. They wait on the main
 * looper with awaitMain until files vanish or flags flip, then check the requests the server
 * received, the cache flags and which files remain.
 */
package api.upload

import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.recorder.sdk.core.api.model.EventsRequest
import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData
import app.recorder.sdk.core.core.event.model.Event
import app.recorder.sdk.core.di.ServiceLocator
import app.recorder.sdk.core.util.FileUtils
import app.recorder.sdk.core.util.RecorderSettings
import app.recorder.server.RecorderServer
import example.RecorderExample.Companion.awaitMain
import example.RecorderExample.Companion.startSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UploadApiHandlerTest {
    private val server = RecorderServer()
    /**
     * A random name keeps each test's session folder and visitor entry apart from those of other
     * tests.
     */
    private val name = "session-" + UUID.randomUUID()
    private val cacheHandler = ServiceLocator.cacheHandler
    private val visitorUtils = ServiceLocator.visitorUtils
    private val uploads = UploadApiHandler()
    private val events = EventsRequest(listOf(Event("tap", 1L, mapOf("button" to "buy"))))
    private lateinit var sessionData: SessionData

    @Before
    fun start() {
        startSdk(server)
        // Cleared so that a wifi-only setting left by wifiOnlyUploadWaitsForWifi does not carry
        // into the next test.
        RecorderSettings.lastSessionData = null
        sessionData = SessionData("v1", true, null, SessionData.Config(null), null, null,
            SessionData.Endpoint(server.host + "/v2/recording"), SessionData.SessionInfo("g1"), SessionData.ProjectInfo("key"))
        val session = ServiceLocator.sessionHandler.openSession(name)
        session.sessionData = sessionData
        session.setRecorderResponse(RecorderResponse("rec", "rid-7", "sid-7"), "0")
        cacheHandler.sessionData = sessionData
        cacheHandler.setRecorderResponse(RecorderResponse("rec", "rid-7", "sid-7"), "0")
        // CacheHandler is a lazy singleton shared by every test in the process, so flags left by
        // an earlier test are cleared here.
        cacheHandler.apply { uploadRetry = false; uploadFailed = false; uploadComplete = false }
        visitorUtils.setVisitorId("v1", name)
        FileUtils.getSessionFile(true, false, name).writeText("{}")
    }

    @After
    fun stop() = server.close()

    /**
     * Writes a recording folder for the given order. A null duration leaves out duration.txt, and
     * data can be passed without some fields, to drive the missing-input paths.
     */
    private fun writeRecording(order: String, data: String = """{"startTimestamp":5,"width":2,"height":3}""", duration: String? = "1500") =
        FileUtils.getRecordingFolder(true, false, name, order).also {
            File(it, "video.mp4").writeBytes(ByteArray(16))
            File(it, "data.json").writeText(data)
            duration?.let { text -> File(it, "duration.txt").writeText(text) }
        }

    private fun writeBatch(file: String = "batch.json") = File(FileUtils.getSessionEventsFolder(true, false, name), file).apply { writeText("[]") }

    @Test
    fun recordingUploadSendsTheUpdateFirstThenThePartsAndCleansUp() {
        val first = writeRecording("0")
        val second = writeRecording("1")
        writeBatch()
        RecorderSettings.isSessionUpdatePending = true
        uploads.uploadRecording(name, false, "0")
        awaitMain { !first.exists() }
        // The test expects the pending session update to be sent before the upload, so the server
        // sees the update path first.
        assertEquals(listOf("/v2/session/update", "/v2/recording/upload"), server.received.map { it.path })
        val upload = server.received("/v2/recording/upload").single()
        assertEquals(listOf("video_data", "event_data", "record_data"), upload.parts.map { it.first })
        // record_data is data.json with the order put first: {"startTimestamp":5,...} for order 0
        // becomes {"order":"0","startTimestamp":5,...}.
        assertEquals("""{"order":"0","startTimestamp":5,"width":2,"height":3}""", upload.parts[2].second)
        // rid-7 comes from the order 0 recorder response, v1 from visitorUtils, g1 from
        // sessionInfo and 1500 from duration.txt.
        assertEquals(mapOf("group" to "g1", "rid" to "rid-7", "vid" to "v1", "serverHost" to server.host, "duration" to "1500"), upload.query)
        // A stored session with uploads still pending keeps its file and its visitor.
        assertTrue(FileUtils.getSessionFile(false, false, name).exists())
        assertEquals("v1", visitorUtils.getVisitorId(name))
        assertNull(cacheHandler.sessionData)

        // The second round uses the current-session path: rid-8 is stored for order 1 and
        // uploadRetry is set, and the upload must clear it.
        cacheHandler.sessionData = sessionData
        cacheHandler.setRecorderResponse(RecorderResponse("rec", "rid-8", "sid-7"), "1")
        cacheHandler.uploadRetry = true
        uploads.uploadRecording(name, true, "1")
        awaitMain { !second.exists() }
        assertFalse(cacheHandler.uploadRetry)
        assertTrue(FileUtils.getSessionFile(false, false, name).exists())
    }

    @Test
    fun storedSessionGoesOnceAllOfItIsUploaded() {
        val recording = writeRecording("0")
        uploads.uploadRecording(name, false, "0")
        awaitMain { !recording.exists() }
        // With order 0 as the only recording, nothing is left pending, so the session file and the
        // visitor id are expected to go.
        assertFalse(FileUtils.getSessionFile(false, false, name).exists())
        assertNull(visitorUtils.getVisitorId(name))
    }

    @Test
    fun missingInputsSendNothingAndFailPerPath() {
        writeRecording("0", duration = null)
        uploads.uploadRecording(name, true, "0")
        // With duration.txt missing, the current-session path sets uploadRetry and sends nothing.
        assertTrue(cacheHandler.uploadRetry)
        cacheHandler.uploadRetry = false
        // A data.json without startTimestamp cannot yield a RecordData, and the test expects
        // another retry, again with no request sent.
        writeRecording("0", data = """{"width":2}""")
        uploads.uploadRecording(name, true, "0")
        assertTrue(cacheHandler.uploadRetry)
        writeRecording("0")
        // Without a visitor id, the stored-session path sends nothing. The sleep gives any stray
        // request time to arrive before the test asserts that none did.
        visitorUtils.removeSession(name)
        uploads.uploadRecording(name, false, "0")
        Thread.sleep(300)
        assertTrue(server.received.isEmpty())
        assertTrue(FileUtils.getSessionFile(false, false, name).exists())
    }

    @Test
    fun eventsBatchIsDeletedWhenSentAndKeptWhenNot() {
        val many = arrayOf(writeBatch("a.json"), writeBatch("b.json"))
        uploads.uploadEventsBatch(null, many, events, false, "0", name)
        awaitMain { many.none { it.exists() } }
        val sent = server.received("/v2/events/key").single()
        assertEquals(mapOf("rid" to "rid-7", "sid" to "sid-7", "vid" to "v1", "key" to "example-project", "group" to "g1"), sent.query)
        assertTrue(sent.body.contains("\"button\":\"buy\""))

        val current = writeBatch()
        uploads.uploadEventsBatch(current, null, events, true, "0", name)
        awaitMain { cacheHandler.uploadComplete }
        assertFalse(current.exists())

        server.down = true
        val kept = writeBatch()
        uploads.uploadEventsBatch(kept, null, events, true, "0", name)
        awaitMain { cacheHandler.uploadFailed }
        assertTrue(cacheHandler.uploadFailed && kept.exists())
    }

    @Test
    fun unbuildableBatchIsDeletedAndReportedComplete() {
        val batch = writeBatch()
        // Order 9 has no recorder response, so no request can be built. The batch is deleted and
        // reported complete at once, without waiting.
        uploads.uploadEventsBatch(batch, null, events, true, "9", name)
        assertFalse(batch.exists())
        assertTrue(cacheHandler.uploadComplete)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun wifiOnlyUploadWaitsForWifi() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val recording = writeRecording("0")
        // There is no active network and no upload settings, and the test expects the upload to go
        // ahead anyway.
        connectivity.setActiveNetworkInfo(null)
        uploads.uploadRecording(name, true, "0")
        awaitMain { !recording.exists() }
        assertFalse(recording.exists())

        RecorderSettings.lastSessionData = SessionData("v1", true, null, SessionData.Config(null), null, SessionData.UploadSettings(true), null, null, null)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val batch = writeBatch()
        writeRecording("0")
        uploads.uploadRecording(name, true, "0")
        uploads.uploadEventsBatch(batch, null, events, false, "0", name)
        Thread.sleep(300)
        assertTrue(cacheHandler.uploadFailed && batch.exists())
        // The single request is the upload from the first half; neither call made on mobile data
        // reached the server.
        assertEquals(1, server.received.size)

        // Switching to wifi lets the kept batch go through, after which it is deleted.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        uploads.uploadEventsBatch(batch, null, events, false, "0", name)
        awaitMain { !batch.exists() }
    }
}
