package app.recorder.sdk.core.analytics

import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData
import app.recorder.sdk.core.di.ServiceLocator

/** Holds the live sessions by name and the current one, which whoever starts the SDK opens and closes. */
class SessionHandler {
    /**
     * Entries are never removed. Opening a name again replaces its entry.
     */
    private val sessions = HashMap<String, Session>()

    var currentSession: Session? = null
        private set

    val sessionName: String?
        get() = currentSession?.sessionId

    /**
     * With no current session this reads as closed.
     */
    val isSessionClosed: Boolean
        get() = currentSession?.isClosed ?: true

    val sid: String?
        get() = currentSession?.sid

    var sessionData: SessionData?
        get() = currentSession?.sessionData
        set(value) {
            // Silently dropped when there is no current session.
            currentSession?.sessionData = value
        }

    /** Opens a session under [sessionName] and makes it the current one. */
    fun openSession(sessionName: String): Session = Session(sessionName).also {
        // A reused name replaces the stored session, so its responses and data are lost.
        sessions[sessionName] = it
        currentSession = it
    }

    fun closeSession() {
        // The session stays current; only its flag changes, so its name, sid and data remain
        // readable.
        currentSession?.isClosed = true
    }

    fun getMemoryCachedSession(sessionName: String): Session? = sessions[sessionName]

    fun getRecorderResponse(recordingOrder: String): RecorderResponse? = currentSession?.getRecorderResponse(recordingOrder)

    fun setRecorderResponse(recorderResponse: RecorderResponse, recordingOrder: String) {
        currentSession?.setRecorderResponse(recorderResponse, recordingOrder)
    }

    /** The delayed retry for the live session: order "0" starts the session again, another checks that recording again. */
    fun handleRestFailure(recordingOrder: String) {
        // With no current session nothing is retried.
        val sessionName = sessionName ?: return
        val recorderApiHandler = ServiceLocator.recorderApiHandler
        // Compared as text, so "00" would take the recording branch.
        if (recordingOrder == "0") {
            recorderApiHandler.sendSessionStart(false, sessionName)
        } else {
            recorderApiHandler.sendRecordingRequest(false, sessionName, recordingOrder)
        }
    }
}
