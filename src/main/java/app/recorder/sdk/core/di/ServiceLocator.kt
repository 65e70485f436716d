package app.recorder.sdk.core.di

import android.content.Context
import app.recorder.sdk.core.analytics.CacheHandler
import app.recorder.sdk.core.analytics.SessionHandler
import app.recorder.sdk.core.util.VisitorUtils
import recorder.api.handler.RecorderApiHandler

/** The SDK's shared parts, made on first use. */
object ServiceLocator {
    /** The app's context, handed in once by whoever starts the SDK. */
    lateinit var context: Context

    /**
     * Kotlin's lazy is synchronized by default, so each part is made once even if two threads
     * touch it first.
     */
    val sessionHandler by lazy { SessionHandler() }

    val cacheHandler by lazy { CacheHandler() }

    val visitorUtils by lazy { VisitorUtils() }

    val recorderApiHandler by lazy { RecorderApiHandler() }
}
