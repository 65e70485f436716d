package app.recorder.sdk.core.api

/** Hands a REST call's outcome to a listener: a response body, or a failure. */
class ApiCallbackWrapper<T>(private val listener: ResponseListener<T>) : RestHandler.Callback<T> {
    interface ResponseListener<T> {
        fun onResponse(responseBody: T)

        fun onFailure()
    }

    override fun onSuccess(statusCode: Int, responseBody: T) {
        // A 2xx with a null body counts as a failure, so onResponse never receives null.
        if (responseBody != null) listener.onResponse(responseBody) else listener.onFailure()
    }

    override fun onFailure(exception: Exception) {
        listener.onFailure()
    }
}
