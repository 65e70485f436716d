package app.recorder.sdk.core.util

/** The visitor id the server gave each session, by session name. */
class VisitorUtils {
    private val visitorIds = HashMap<String, String>()

    fun getVisitorId(sessionName: String): String? = visitorIds[sessionName]

    /**
     * One id per session name. Setting it again replaces the old one.
     */
    fun setVisitorId(visitorId: String, sessionName: String) {
        visitorIds[sessionName] = visitorId
    }

    fun removeSession(sessionName: String) {
        // Removing a name that is not there does nothing.
        visitorIds.remove(sessionName)
    }
}
