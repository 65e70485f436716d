package app.recorder.sdk.core.analytics

import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData

/** Holds the stored session being uploaded and the flags that its calls set. */
class CacheHandler {
    var sessionData: SessionData? = null

    /** The sid of the last recorder response. */
    var sid: String? = null
        private set
    /**
     * These flags are only ever set to true in this class. Callers must reset them, as the test's
     * setup does.
     */
    var restFailed = false
    var uploadRetry = false
    var uploadFailed = false
    var uploadComplete = false
    private val recorderResponses = HashMap<String, RecorderResponse>()

    fun getRecorderResponse(recordingOrder: String): RecorderResponse? = recorderResponses[recordingOrder]

    /**
     * Replaces any earlier response for the same order. sid follows whichever order was set last,
     * not the highest one.
     */
    fun setRecorderResponse(recorderResponse: RecorderResponse, recordingOrder: String) {
        recorderResponses[recordingOrder] = recorderResponse
        sid = recorderResponse.sid
    }

    fun handleRestFailure() {
        restFailed = true
    }

    fun onUploadFailed() {
        uploadFailed = true
    }

    fun onUploadComplete() {
        uploadComplete = true
    }

    /** Forgets the stored session once its recording is uploaded. */
    fun clearCachedRecording() {
        // The four flags survive this; only the session, sid and responses go.
        sessionData = null
        sid = null
        recorderResponses.clear()
    }
}
