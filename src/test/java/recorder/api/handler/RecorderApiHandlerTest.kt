/*
 * Tests RecorderApiHandler against a fresh RecorderServer in each test. It covers live and cached
 * session starts, the sid fallback, delayed retries, session updates and user property sync. Each
 * test opens a uniquely named session while the fields initialize, and @Before then runs startSdk
 * to point the SDK at this server. @After closes the session and the server and drains the main
 * looper. Results are read from the server's request log and from the session, cache handler and
 * RecorderSettings, after awaitMain or a looper advance.
 */
package recorder.api.handler

import android.os.Looper
import app.recorder.sdk.core.analytics.config.store.ConfigStore
import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData
import app.recorder.sdk.core.di.ServiceLocator
import app.recorder.sdk.core.util.ConfigUtils
import app.recorder.sdk.core.util.RecorderSettings
import app.recorder.server.RecorderServer
import example.RecorderExample.Companion.awaitMain
import example.RecorderExample.Companion.startSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RecorderApiHandlerTest {
    private val server = RecorderServer()
    /**
     * A random name per test keeps stored visitor ids and files of one test out of the next.
     */
    private val name = "session-" + UUID.randomUUID()
    private val sessionHandler = ServiceLocator.sessionHandler
    private val cacheHandler = ServiceLocator.cacheHandler
    private val handler = ServiceLocator.recorderApiHandler
    private val session = sessionHandler.openSession(name)

    @Before
    fun start() {
        startSdk(server)
        // Tests below wait for restFailed to turn true, so it is cleared first.
        cacheHandler.restFailed = false
    }

    /** Lets answers still on their way arrive while the session is closed, so none reaches the next test. */
    @After
    fun stop() {
        sessionHandler.closeSession()
        server.close()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun inits() = server.received("/v2/session/init").size

    /** Waits for the delayed fallback to be scheduled, lets its 4 s pass, and returns the session starts sent by then. */
    private fun initsAfterRetryDelay(expected: Int): Int {
        val looper = shadowOf(Looper.getMainLooper())
        // A nonzero next task time shows that the delayed fallback has been posted; advancing the
        // clock before then would skip nothing.
        awaitMain { looper.nextScheduledTaskTime.toMillis() > 0 }
        // Robolectric's paused clock is moved forward by the fallback delay, so the posted retry
        // runs at once.
        looper.idleFor(Duration.ofMillis(RecorderApiHandler.fallbackDelayMillis))
        // The retried request travels over real HTTP, so it is given time before counting.
        Thread.sleep(300)
        awaitMain { inits() == expected }
        return inits()
    }

    @Test
    fun liveSessionStartStoresVisitorConfigAndRecording() {
        handler.sendSessionStart(false, name)
        awaitMain { session.getRecorderResponse("0") != null }
        val visitorId = session.sessionData!!.visitorId!!
        assertEquals(visitorId, ServiceLocator.visitorUtils.getVisitorId(name))
        assertEquals(session.sessionData!!.config, ConfigStore.config)
        // The server sends the Int 600, and it is read back as the Double 600.0.
        assertEquals(600.0, ConfigUtils.values["maxRecordingSeconds"])
        assertTrue(server.received("/v2/user/properties").single().body.contains("\"plan\":\"gold\""))
        assertTrue(RecorderSettings.isUserIdentified)
        val check = server.received("/v2/recording/check").single()
        // sid is empty because startSdk cleared lastRecorderResponse.
        assertEquals(mapOf("lookup" to "find", "sid" to ""), check.query)
        assertTrue(check.body.contains(visitorId))
        assertEquals(RecorderSettings.lastRecorderResponse, session.getRecorderResponse("0"))
        // The sid of response 0 is also kept on the session handler.
        assertEquals(session.getRecorderResponse("0")!!.sid, sessionHandler.sid)
    }

    @Test
    fun cachedSessionStartIsStoredOnTheCacheHandler() {
        // With true, the results go to the cache handler, while the open session and
        // lastRecorderResponse stay empty.
        handler.sendSessionStart(true, name)
        awaitMain { cacheHandler.getRecorderResponse("0") != null }
        assertNotNull(cacheHandler.sessionData!!.visitorId)
        assertEquals(cacheHandler.getRecorderResponse("0")!!.sid, cacheHandler.sid)
        assertNull(session.sessionData)
        assertNull(RecorderSettings.lastRecorderResponse)
    }

    @Test
    fun missingSidFallsBackToTheLastRecorderResponse() {
        // With a last response kept, its sid is sent in the recording check's query.
        RecorderSettings.lastRecorderResponse = RecorderResponse("r0", "rid-0", "last-sid")
        handler.sendSessionStart(false, name)
        awaitMain { session.getRecorderResponse("0") != null }
        assertEquals("last-sid", server.received("/v2/recording/check").single().query["sid"])
    }

    @Test
    fun sessionDataWithoutVisitorIsOnlySavedUnlessRecordingIsAllowed() {
        // With no visitor id and no recording allowed, session data is stored but no visitor id is
        // kept for the session.
        server.issueVisitors = false
        server.recordingAllowed = false
        handler.sendSessionStart(false, name)
        awaitMain { session.sessionData != null }
        assertFalse(session.sessionData!!.isRecordingAllowed)
        assertNull(ServiceLocator.visitorUtils.getVisitorId(name))
        server.recordingAllowed = true
        handler.sendSessionStart(false, name)
        // Three session starts are expected in all after the second start and one retry delay, and
        // none of them gets as far as a recording check.
        assertEquals(3, initsAfterRetryDelay(3))
        assertTrue(server.received("/v2/recording/check").isEmpty())
    }

    @Test
    fun recorderResponseWithoutIdsRetriesWhileTheSessionIsOpen() {
        // The check answer then has no ids, so no response 0 is stored and one retry follows; a
        // cached start ends in restFailed instead.
        server.issueRecordings = false
        handler.sendSessionStart(false, name)
        assertEquals(2, initsAfterRetryDelay(2))
        assertNull(session.getRecorderResponse("0"))
        handler.sendSessionStart(true, name)
        awaitMain { cacheHandler.restFailed }
        assertTrue(cacheHandler.restFailed)
    }

    @Test
    fun downServerIsRetriedAfterFourSecondsOnlyWhileTheSessionIsOpen() {
        server.down = true
        handler.sendSessionStart(false, name)
        assertEquals(2, initsAfterRetryDelay(2))
        // After closing, advancing past the delay again sends no further start, so the count stays
        // at 2.
        sessionHandler.closeSession()
        assertEquals(2, initsAfterRetryDelay(2))
        handler.sendSessionStart(true, name)
        awaitMain { cacheHandler.restFailed }
        assertTrue(cacheHandler.restFailed)
    }

    @Test
    fun sessionUpdateIsSentOnlyWhilePendingAndClearsIt() {
        session.sessionData = SessionData("visitor-1", true, null, SessionData.Config(null), null, null)
        // Not pending yet, since startSdk cleared the flag, so this call sends nothing; single()
        // below shows that only the second call sent.
        handler.sendSessionUpdate()
        RecorderSettings.lastUpdateDuration = 1500
        RecorderSettings.isSessionUpdatePending = true
        handler.sendSessionUpdate()
        awaitMain { !RecorderSettings.isSessionUpdatePending }
        val update = server.received("/v2/session/update").single().body
        // The body carries the session's visitor id and name and the duration set above.
        assertTrue(update.contains("\"visitorId\":\"visitor-1\",\"sessionId\":\"$name\"") && update.contains("\"lastUpdateDuration\":1500"))
        assertFalse(RecorderSettings.isSessionUpdatePending)
    }

    @Test
    fun userPropertiesAreSyncedOnlyWhenEligible() {
        // Of the first three calls, only the third has sync enabled in settings and a user
        // identifier, and the fourth runs after the user is identified. Exactly one properties
        // request is expected.
        ServiceLocator.visitorUtils.setVisitorId("visitor-1", name)
        RecorderSettings.lastSessionData = SessionData("visitor-1", true, null, SessionData.Config(null), SessionData.Settings(false), null)
        handler.sendSessionEvents()
        RecorderSettings.lastSessionData = SessionData("visitor-1", true, null, SessionData.Config(null), SessionData.Settings(true), null)
        RecorderSettings.userIdentifier = null
        handler.sendSessionEvents()
        RecorderSettings.userIdentifier = "user-42"
        handler.sendSessionEvents()
        awaitMain { RecorderSettings.isUserIdentified }
        handler.sendSessionEvents()
        // Gives any late request time to arrive before counting.
        Thread.sleep(300)
        assertEquals(1, server.received("/v2/user/properties").size)
    }
}
