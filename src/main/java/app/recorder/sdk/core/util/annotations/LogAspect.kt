package app.recorder.sdk.core.util.annotations

/** What a log line is about. */
enum class LogAspect {
    /**
     * Its name appears in brackets at the head of each log line.
     */
    PRIVATE,
    REST,
}
