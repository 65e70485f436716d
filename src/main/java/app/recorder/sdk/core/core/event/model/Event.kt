package app.recorder.sdk.core.core.event.model

/** One event recorded in a session. */
data class Event(val name: String, val timestamp: Long, val properties: Map<String, Any>?)
