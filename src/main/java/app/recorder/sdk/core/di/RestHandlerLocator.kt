package app.recorder.sdk.core.di

import app.recorder.sdk.core.api.RestHandler
import app.recorder.sdk.core.api.Server
import app.recorder.sdk.core.json.JsonConversionHandler
import com.google.gson.Gson

class RestHandlerLocator {
    companion object {
        /** The server the SDK talks to; whoever starts the SDK sets it. */
        lateinit var server: Server

        /**
         * One Gson-backed converter, made on first use and shared by every REST call.
         */
        val jsonConversionHandler by lazy { JsonConversionHandler(Gson()) }

        /**
         * One client, so every call queues on its single worker thread.
         */
        val restHandler by lazy { RestHandler(jsonConversionHandler) }
    }
}
