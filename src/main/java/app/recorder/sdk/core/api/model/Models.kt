package app.recorder.sdk.core.api.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** What the server answers a session start with. */
class SessionData(
    val visitorId: String?,
    @SerializedName("recordingAllowed") val isRecordingAllowed: Boolean,
    val recording: Recording?,
    val config: Config,
    val settings: Settings?,
    val uploadSettings: UploadSettings?,
) {
    class Recording(val id: String?)

    class Config(val values: Map<String, Any>?)

    class Settings(@SerializedName("enabled") val isEnabled: Boolean)

    class UploadSettings(@SerializedName("wifiOnly") val isWifiOnly: Boolean)
}

/** What the server answers a recording check with. */
class RecorderResponse(val recordingId: String?, val rid: String?, val sid: String?)

class AckResponse(val ok: Boolean)

class SessionInitRequest(val apiKey: String?, val visitorId: String?, val userIdentifier: String?, val globalProperties: Map<String, Any>?, val extra: String?)

class SessionRequestParams(val apiKey: String?, val visitorId: String, val recordingId: String?)

class SessionEventRequest(val visitorId: String?, val userIdentifier: String?, val properties: JsonObject)

class SessionUpdateRequest(val visitorId: String, val sessionId: String, val lastUpdateTimestamp: Long, val lastUpdateDuration: Long)
