package app.recorder.sdk.core.util

/** The config values in force, as the server last sent them. */
object ConfigUtils {
    val values = HashMap<String, Any>()

    fun apply(values: Map<String, Any>?) {
        // A merge: keys missing from the new map keep their old values, and null leaves everything
        // as it was.
        values?.let { this.values.putAll(it) }
    }
}
