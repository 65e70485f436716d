package app.recorder.sdk.core.api.client

import app.recorder.sdk.core.di.RestHandlerLocator
import java.net.URLEncoder

/** Makes the upload URLs. */
object Encryptor {
    /** The recording upload URL under a session's endpoint. */
    fun encryptValue(endpointUrl: String) = "$endpointUrl/upload"

    /** The events URL of a project, its key encoded into the path. */
    fun encryptKey(apiKey: String) = RestHandlerLocator.server.host + "/v2/events/" + URLEncoder.encode(apiKey, "UTF-8")
}
