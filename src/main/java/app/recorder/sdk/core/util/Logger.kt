/*
 * Writes SDK log lines to Android's Log at info, warning or debug level, prefixing each message
 * with its LogAspect in brackets, for example [REST].
 */
package app.recorder.sdk.core.util

import android.util.Log
import app.recorder.sdk.core.util.annotations.LogAspect

object Logger {
    @JvmStatic
    fun log(aspect: LogAspect, tag: String, message: String) {
        Log.i(tag, "[$aspect] $message")
    }

    @JvmStatic
    fun warn(aspect: LogAspect, tag: String, message: String) {
        Log.w(tag, "[$aspect] $message")
    }

    @JvmStatic
    fun debug(aspect: LogAspect, tag: String, message: String) {
        Log.d(tag, "[$aspect] $message")
    }
}
