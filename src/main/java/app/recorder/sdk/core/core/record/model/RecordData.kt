package app.recorder.sdk.core.core.record.model

import org.json.JSONObject

/** One recording's data: its order, when it started and its frame size. */
class RecordData(val order: String, val startTimestamp: Long, val width: Int, val height: Int) {
    companion object {
        /**
         * Throws JSONException when a key is missing or not a number. The order comes from the
         * caller, not from the JSON.
         */
        fun fromJson(order: String, json: JSONObject) = RecordData(order, json.getLong("startTimestamp"), json.getInt("width"), json.getInt("height"))
    }
}
