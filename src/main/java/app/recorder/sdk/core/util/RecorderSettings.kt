package app.recorder.sdk.core.util

import app.recorder.sdk.core.api.model.RecorderResponse
import app.recorder.sdk.core.api.model.SessionData

/** The SDK's settings: what whoever starts it sets, and what the server last answered. */
object RecorderSettings {
    /** The project key. */
    var apiKey: String? = null
    var userIdentifier: String? = null
    var userProperties: Map<String, Any>? = null
    var globalProperties: Map<String, Any>? = null
    /**
     * Set by UserPropertiesCallback once the properties call is acknowledged.
     */
    var isUserIdentified = false
    /**
     * Cleared only by SessionUpdateCallback on an acknowledged update.
     */
    var isSessionUpdatePending = false
    var lastUpdateTimestamp = 0L
    var lastUpdateDuration = 0L
    var lastSessionData: SessionData? = null

    @JvmStatic
    var lastRecorderResponse: RecorderResponse? = null

    val sessionSettings: SessionData.Settings?
        get() = lastSessionData?.settings

    val uploadSettings: SessionData.UploadSettings?
        get() = lastSessionData?.uploadSettings
}
