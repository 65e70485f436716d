package app.recorder.sdk.core.analytics.config.store

import app.recorder.sdk.core.api.model.SessionData

/** Keeps the last config the server sent. */
object ConfigStore {
    var config: SessionData.Config? = null
        private set

    @JvmStatic
    fun save(config: SessionData.Config) {
        // Replaces the whole config. It stays null until the first save.
        this.config = config
    }
}
