package app.recorder.sdk.core.api

/** Where the SDK's server is, as scheme, host and port. */
class Server(val host: String)
