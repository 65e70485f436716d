package app.recorder.sdk.core.util

import com.google.gson.Gson
import com.google.gson.JsonObject

object JsonBuilder {
    private val gson = Gson()

    /** One JSON object of the user's properties, over the global ones when [includeGlobal]. */
    fun createPropertiesJson(userProperties: Map<String, Any>?, globalProperties: Map<String, Any>?, includeGlobal: Boolean): JsonObject {
        val json = JsonObject()
        // Later entries win on a key clash: global {a:1,b:2} with user {b:3} gives {a:1,b:3}.
        val properties = (if (includeGlobal) globalProperties.orEmpty() else emptyMap()) + userProperties.orEmpty()
        // Gson turns each value into a tree, so nested maps and lists keep their shape.
        properties.forEach { (key, value) -> json.add(key, gson.toJsonTree(value)) }
        return json
    }
}
