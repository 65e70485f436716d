/*
 * Gives subclasses lazily resolved access to the live session handler and the cache handler, and
 * routes reads by a fromCache flag: true reads the cache handler, false the session handler. The
 * name-based variants read the live handler's memory-cached session for that name instead of its
 * current data, while on the cache path the name is ignored.
 */
package recorder.api.handler;

import app.recorder.sdk.core.analytics.CacheHandler;
import app.recorder.sdk.core.analytics.SessionHandler;
import app.recorder.sdk.core.api.model.RecorderResponse;
import app.recorder.sdk.core.api.model.SessionData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class SessionHandlerBase {

    /**
     * Each is resolved through its ServiceLocator factory on the first getter call, then reused
     * for the life of this object.
     */
    public final Lazy sessionHandler$delegate;
    public final Lazy cacheHandler$delegate;

    public SessionHandlerBase() {
        this.sessionHandler$delegate = LazyKt.lazy(SessionHandlerFactory.INSTANCE);
        this.cacheHandler$delegate = LazyKt.lazy(CacheHandlerFactory.INSTANCE);
    }

    // region helpers

    public final SessionHandler getSessionHandler() {
        return (SessionHandler) this.sessionHandler$delegate.getValue();
    }

    public final CacheHandler getCacheHandler() {
        return (CacheHandler) this.cacheHandler$delegate.getValue();
    }

    public final SessionData getCurrentSession(boolean fromCache) {
        return fromCache ? getCacheHandler().getSessionData() : getSessionHandler().getSessionData();
    }

    public final RecorderResponse getRecordingResponse(boolean fromCache, String recordingOrder) {
        Intrinsics.checkParameterIsNotNull(recordingOrder, "recordingOrder");
        return fromCache ? getCacheHandler().getRecorderResponse(recordingOrder) : getSessionHandler().getRecorderResponse(recordingOrder);
    }

    public final RecorderResponse getRecordingResponseForSession(boolean fromCache, String recordingOrder, String sessionName) {
        Intrinsics.checkParameterIsNotNull(recordingOrder, "recordingOrder");
        Intrinsics.checkParameterIsNotNull(sessionName, "sessionName");
        // With fromCache true, sessionName is checked for null but does not affect the result.
        return fromCache ? getCacheHandler().getRecorderResponse(recordingOrder) : getSessionHandler().getMemoryCachedSession(sessionName).getRecorderResponse(recordingOrder);
    }

    public final SessionData getSessionByName(boolean fromCache, String sessionName) {
        Intrinsics.checkParameterIsNotNull(sessionName, "sessionName");
        return fromCache ? getCacheHandler().getSessionData() : getSessionHandler().getMemoryCachedSession(sessionName).getSessionData();
    }

    // endregion
}
