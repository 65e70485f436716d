package app.recorder.sdk.core.api.rest.query

/** One query parameter of a request. */
data class RequestParam(val key: String, val value: String)
