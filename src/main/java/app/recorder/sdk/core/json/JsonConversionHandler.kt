package app.recorder.sdk.core.json

import com.google.gson.Gson

/** Turns the SDK's requests and responses into JSON and back. */
class JsonConversionHandler(private val gson: Gson) {
    fun toJson(value: Any?): String = gson.toJson(value)

    /**
     * Gson gives null for an empty body despite the T return. ApiCallbackWrapper then reports a
     * failure.
     */
    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
