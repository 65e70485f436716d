package app.recorder.sdk.core.api.rest.query

/** One query parameter of a request. */
data class RequestParam(val key: String, val value: String) {
    /**
     * Long values go in as decimal text, e.g. 1500 becomes "1500".
     */
    constructor(key: String, value: Long) : this(key, value.toString())
}
