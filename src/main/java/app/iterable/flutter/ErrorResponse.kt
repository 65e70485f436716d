package app.iterable.flutter

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The errors the plug-in answers Dart with. Each becomes a [FlutterError] whose code tells the kind
 * of failure.
 */
sealed class ErrorResponse {
    /**
     * The code string is the only field that names the kind of failure. Message and details vary
     * per instance.
     */
    abstract fun toError(): FlutterError

    /** The call came with no arguments at all. */
    class MissingArgumentsResponse(private val call: MethodCall) : ErrorResponse() {
        /**
         * details carries the failing method's name so Dart can tell which call went wrong.
         */
        override fun toError() = FlutterError("MissingArguments", "Arguments are missing", call.method)
    }

    /** The call lacks one argument, or an item lacks one field. */
    class MissingArgumentResponse(private val call: MethodCall, private val argument: String) : ErrorResponse() {
        /**
         * The message is just the missing argument's name, e.g. "email".
         */
        override fun toError() = FlutterError("MissingArgument", argument, call.method)
    }

    /** The method exists in Dart but has no native counterpart. */
    class NotSupportedResponse(private val call: MethodCall, private val method: String) : ErrorResponse() {
        override fun toError() = FlutterError("NotSupported", "$method is not supported", call.method)
    }

    /** The SDK failed to send a tracking call. */
    class ApiErrorResponse(private val reason: String) : ErrorResponse() {
        /**
         * SDK failures arrive with no call to name, so details is null.
         */
        override fun toError() = FlutterError("ApiError", reason, null)
    }

    /** The SDK failed to update the user. */
    class UpdateErrorResponse(private val reason: String) : ErrorResponse() {
        override fun toError() = FlutterError("UpdateError", reason, null)
    }

    /** Any other SDK failure. */
    class FailureResponse(private val reason: String) : ErrorResponse() {
        override fun toError() = FlutterError("Failure", reason, null)
    }
}

/** The three values of a channel error. */
data class FlutterError(val code: String, val message: String, val details: Any?)

object ResponseSender {
    /**
     * Spends the result on the error. A channel result is meant to be answered once, so nothing
     * else may answer it afterwards.
     */
    fun sendError(result: MethodChannel.Result, error: FlutterError) {
        result.error(error.code, error.message, error.details)
    }
}
