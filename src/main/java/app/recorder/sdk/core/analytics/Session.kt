package app.recorder.sdk.core.analytics

import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData

/** One recorded session: its name is its folder and its id. It keeps the server's answers for it. */
class Session(val sessionId: String) {
    var sessionData: SessionData? = null
    var isClosed = false

    /** The sid of the last recorder response. */
    var sid: String? = null
        private set
    /**
     * Keyed by recording order as a string. A second response for the same order replaces the
     * first.
     */
    private val recorderResponses = HashMap<String, RecorderResponse>()

    fun getRecorderResponse(recordingOrder: String): RecorderResponse? = recorderResponses[recordingOrder]

    fun setRecorderResponse(recorderResponse: RecorderResponse, recordingOrder: String) {
        recorderResponses[recordingOrder] = recorderResponse
        // sid tracks the most recent call, whichever order it was for.
        sid = recorderResponse.sid
    }
}
