/*
 * Request and response shapes that RestHandler turns to and from JSON with Gson. @SerializedName
 * sets the JSON key where it differs from the property name; for example, recordingAllowed fills
 * isRecordingAllowed.
 */
package app.recorder.sdk.core.api.model

import app.recorder.sdk.core.core.event.model.Event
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
    val endpoint: Endpoint? = null,
    val sessionInfo: SessionInfo? = null,
    val projectInfo: ProjectInfo? = null,
) {
    class Recording(val id: String?)

    /**
     * ConfigStore keeps this object, and ConfigUtils.apply merges its values map.
     */
    class Config(val values: Map<String, Any>?)

    class Settings(@SerializedName("enabled") val isEnabled: Boolean)

    class UploadSettings(@SerializedName("wifiOnly") val isWifiOnly: Boolean)

    /** Where the session's recordings go. */
    class Endpoint(val url: String)

    class SessionInfo(val group: String?)

    class ProjectInfo(val apiKey: String)
}

/** What the server answers a recording check with. */
class RecorderResponse(val recordingId: String?, val rid: String?, val sid: String?)

class AckResponse(val ok: Boolean)

/**
 * Wraps the list so the events go out under an events key; RestHandler.sendEvents builds it.
 */
class EventsRequest(val events: List<Event>)

/**
 * Gson leaves null fields out of the JSON by default, so absent values are omitted, not sent as
 * null.
 */
class SessionInitRequest(val apiKey: String?, val visitorId: String?, val userIdentifier: String?, val globalProperties: Map<String, Any>?, val extra: String?)

class SessionRequestParams(val apiKey: String?, val visitorId: String, val recordingId: String?)

class SessionEventRequest(val visitorId: String?, val userIdentifier: String?, val properties: JsonObject)

class SessionUpdateRequest(val visitorId: String, val sessionId: String, val lastUpdateTimestamp: Long, val lastUpdateDuration: Long)
