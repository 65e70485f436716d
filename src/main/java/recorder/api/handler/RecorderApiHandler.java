/*
 * Drives the session REST flow. sendSessionStart posts an init request, and a reply carrying a
 * visitor id goes through completeSessionStart, which stores the data and config, sends user
 * properties, then asks for recording order "0" through sendRecordingRequest. A recording reply
 * with both recording id and sid is stored by handleRecordingResponse. Any other outcome falls
 * back: the cache path reports failure at once, while the live path posts a task that runs four
 * seconds later and calls the session handler's handleRestFailure if a session is still open. Most
 * methods take a fromCache flag that sends results to the cache handler instead of the live
 * session handler.
 */
package recorder.api.handler;

import android.os.Handler;

import app.recorder.sdk.core.util.annotations.LogAspect;

import app.recorder.sdk.core.analytics.Session;
import app.recorder.sdk.core.analytics.config.store.ConfigStore;
import app.recorder.sdk.core.api.ApiCallbackWrapper;
import app.recorder.sdk.core.api.RestHandler;
import app.recorder.sdk.core.api.model.RecorderResponse;
import app.recorder.sdk.core.api.model.SessionData;
import app.recorder.sdk.core.api.model.SessionEventRequest;
import app.recorder.sdk.core.api.model.SessionInitRequest;
import app.recorder.sdk.core.api.model.SessionRequestParams;
import app.recorder.sdk.core.api.model.SessionUpdateRequest;
import app.recorder.sdk.core.api.rest.query.RequestParam;
import app.recorder.sdk.core.util.ConfigUtils;
import app.recorder.sdk.core.util.JsonBuilder;
import app.recorder.sdk.core.util.Logger;
import app.recorder.sdk.core.util.RecorderSettings;
import app.recorder.sdk.core.util.VisitorUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class RecorderApiHandler extends SessionHandlerBase {

    /**
     * 4 seconds, or 4000 ms: the delay runDelayed waits before any fallback task runs.
     */
    public static final long fallbackDelayMillis = TimeUnit.SECONDS.toMillis(4);
    /**
     * Both are resolved through their factory on the first getter call and reused after that.
     */
    public final Lazy restHandler$delegate;
    public final Lazy visitorUtils$delegate;

    public RecorderApiHandler() {
        this.restHandler$delegate = LazyKt.lazy(RestHandlerFactory.INSTANCE);
        this.visitorUtils$delegate = LazyKt.lazy(VisitorUtilsFactory.INSTANCE);
    }

    /**
     * Returns null, and so sends nothing, when the chosen source has no session data or no visitor
     * id is known for sessionName. The sid comes from the cache handler, or on the live path from
     * the session handler, falling back to the sid of the last RecorderResponse saved in settings.
     */
    public final Pair<SessionRequestParams, List<RequestParam>> buildStartRequestParams(boolean fromCache, String sessionName) {
        SessionData currentSession = getCurrentSession(fromCache);
        if (currentSession == null) {
            return null;
        }
        String sid;
        if (fromCache) {
            sid = getCacheHandler().getSid();
        } else {
            sid = getSessionHandler().getSid();
            if (sid == null) {
                RecorderResponse lastResponse = RecorderSettings.getLastRecorderResponse();
                sid = lastResponse != null ? lastResponse.getSid() : null;
            }
        }
        String apiKey = RecorderSettings.INSTANCE.getApiKey();
        String visitorId = getVisitorUtils().getVisitorId(sessionName);
        if (visitorId == null) {
            return null;
        }
        SessionData.Recording recording = currentSession.getRecording();
        SessionRequestParams sessionRequestParams = new SessionRequestParams(apiKey, visitorId, recording != null ? recording.getId() : null);
        // A missing sid is sent as an empty string, so the response callback reads "" rather than
        // null as lastSid, and any sid the server returns is then logged as different.
        List<RequestParam> params = CollectionsKt.listOf(new RequestParam("lookup", "find"), new RequestParam("sid", sid != null ? sid : ""));
        return new Pair<>(sessionRequestParams, params);
    }

    /**
     * Rechecks the session when it runs, not when it is created, because the session may close
     * during the four-second delay; the check call's own recording order is passed on.
     */
    public final Runnable createCheckRecordingTask(final String recordingOrder) {
        return new Runnable() {
            @Override
            public final void run() {
                if (RecorderApiHandler.this.getSessionHandler().getCurrentSession() != null && !RecorderApiHandler.this.getSessionHandler().isSessionClosed()) {
                    RecorderApiHandler.this.getSessionHandler().handleRestFailure(recordingOrder);
                }
            }
        };
    }

    /**
     * Same check as createCheckRecordingTask, but it always reports failure for recording order
     * "0".
     */
    public final Runnable createStartSessionTask() {
        return new Runnable() {
            @Override
            public final void run() {
                if (RecorderApiHandler.this.getSessionHandler().getCurrentSession() != null && !RecorderApiHandler.this.getSessionHandler().isSessionClosed()) {
                    RecorderApiHandler.this.getSessionHandler().handleRestFailure("0");
                }
            }
        };
    }

    /**
     * Called when the check call answered but lacked a recording id or sid. The cache path fails
     * at once; the live path retries only while a session exists and is open, otherwise nothing
     * happens.
     */
    public final void fallbackOnInitFailure(final boolean fromCache, String recordingOrder) {
        Logger.log(LogAspect.PRIVATE, "RecorderApiHandler", "Init rest call failed and trying to fallback!");
        if (fromCache) {
            getCacheHandler().handleRestFailure();
        } else if (getSessionHandler().getCurrentSession() != null && !getSessionHandler().isSessionClosed()) {
            runDelayed(createCheckRecordingTask(recordingOrder));
        }
    }

    /**
     * Called on transport failure of either call, and when an init reply allows recording but has
     * no visitor id. The live path always schedules with order "0", whatever order failed.
     */
    public final void fallbackOnRestFailure(final boolean fromCache) {
        Logger.log(LogAspect.PRIVATE, "RecorderApiHandler", "Check rest call failed and trying to fallback!");
        if (fromCache) {
            getCacheHandler().handleRestFailure();
        } else if (getSessionHandler().getCurrentSession() != null && !getSessionHandler().isSessionClosed()) {
            runDelayed(createStartSessionTask());
        }
    }

    /**
     * The sid mismatch is only logged and the new response is kept either way. On the live path
     * the response is also saved in settings as the last response, which buildStartRequestParams
     * later uses as its sid fallback; the cache path skips that.
     */
    public final void handleRecordingResponse(boolean fromCache, String recordingOrder, RecorderResponse recorderResponse, String lastSid) {
        if (!Intrinsics.areEqual(lastSid, recorderResponse.getSid())) {
            StringBuilder message = new StringBuilder("Server returned different SID: lastSid=[");
            // Turns a null sid into the text "null" for the log message only.
            if (lastSid == null) {
                lastSid = "null";
            }
            message.append(lastSid);
            message.append("] newSid=[");
            message.append(recorderResponse.getSid());
            message.append(']');
            Logger.log(LogAspect.REST, "RecorderApiHandler", message.toString());
        }
        if (!fromCache) {
            RecorderSettings.setLastRecorderResponse(recorderResponse);
            getSessionHandler().setRecorderResponse(recorderResponse, recordingOrder);
            return;
        }
        getCacheHandler().setRecorderResponse(recorderResponse, recordingOrder);
    }

    public final RestHandler getRestHandler() {
        return (RestHandler) this.restHandler$delegate.getValue();
    }

    public final VisitorUtils getVisitorUtils() {
        return (VisitorUtils) this.visitorUtils$delegate.getValue();
    }

    /**
     * True, so sendSessionUpdate skips, when no update is pending as well as when there is no
     * session or session data. The last check also guards the getSessionData() call in
     * buildSessionUpdateRequest.
     */
    public final boolean isSessionInvalid(Session session) {
        return !RecorderSettings.INSTANCE.isSessionUpdatePending() || session == null || session.getSessionData() == null;
    }

    /**
     * Sync is enabled only when all four hold: the visitor id is non-empty, the user identifier is
     * non-empty, the user is not yet identified, and session settings exist and are enabled. For
     * example, an empty identifier or a user already marked identified by UserPropertiesCallback
     * makes this true.
     */
    public final boolean isSessionSyncDisabled() {
        VisitorUtils visitorUtils = getVisitorUtils();
        String sessionName = getSessionHandler().getSessionName();
        // Throws if the session handler has no session name.
        Intrinsics.checkExpressionValueIsNotNull(sessionName, "sessionHandler.sessionName");
        CharSequence visitorId = visitorUtils.getVisitorId(sessionName);
        boolean disabled = true;
        if (visitorId != null && visitorId.length() != 0) {
            RecorderSettings recorderSettings = RecorderSettings.INSTANCE;
            CharSequence userIdentifier = recorderSettings.getUserIdentifier();
            if (userIdentifier != null && userIdentifier.length() != 0 && !recorderSettings.isUserIdentified()) {
                SessionData.Settings sessionSettings = recorderSettings.getSessionSettings();
                if (sessionSettings != null && sessionSettings.isEnabled()) {
                    disabled = false;
                }
            }
        }
        return disabled;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the caller must be on a
     * Looper thread or the constructor throws; the task later runs on that same thread.
     */
    public final void runDelayed(Runnable runnable) {
        new Handler().postDelayed(runnable, fallbackDelayMillis);
    }

    /**
     * Used when an init reply has neither a visitor id nor recording allowed: it stores the data
     * but applies no config, sends no events and starts no recording.
     */
    public final void saveSession(SessionData sessionData, boolean fromCache) {
        RecorderSettings.INSTANCE.setLastSessionData(sessionData);
        if (!fromCache) {
            getSessionHandler().setSessionData(sessionData);
        } else {
            getCacheHandler().setSessionData(sessionData);
        }
    }

    /**
     * Returns null, so no update is sent, when the session id or the visitor id is null or empty.
     */
    public final SessionUpdateRequest buildSessionUpdateRequest(Session session) {
        String sessionId = session.getSessionId();
        String visitorId = session.getSessionData().getVisitorId();
        if (sessionId == null || sessionId.length() == 0 || visitorId == null || visitorId.length() == 0) {
            return null;
        }
        return new SessionUpdateRequest(visitorId, sessionId, RecorderSettings.INSTANCE.getLastUpdateTimestamp(), RecorderSettings.INSTANCE.getLastUpdateDuration());
    }

    /**
     * The order matters. The visitor id and the session data are stored before
     * startRecordingSession, because buildStartRequestParams returns null and sends nothing
     * without them. Config is saved and applied before any further request.
     */
    public final void completeSessionStart(boolean fromCache, SessionData sessionData, String sessionName) {
        RecorderSettings.INSTANCE.setLastSessionData(sessionData);
        String visitorId = sessionData.getVisitorId();
        if (visitorId != null) {
            getVisitorUtils().setVisitorId(visitorId, sessionName);
        }
        ConfigStore.save(sessionData.getConfig());
        ConfigUtils.INSTANCE.apply(sessionData.getConfig().getValues());
        sendSessionEvents();
        if (!fromCache) {
            getSessionHandler().setSessionData(sessionData);
        } else {
            getCacheHandler().setSessionData(sessionData);
        }
        startRecordingSession(fromCache, sessionName);
    }

    /**
     * If buildStartRequestParams returns null, no request is made and no fallback is scheduled.
     */
    public final void sendRecordingRequest(final boolean fromCache, final String sessionName, final String recordOrder) {
        Intrinsics.checkParameterIsNotNull(sessionName, "sessionName");
        Intrinsics.checkParameterIsNotNull(recordOrder, "recordOrder");
        final Pair<SessionRequestParams, List<RequestParam>> requestParams = buildStartRequestParams(fromCache, sessionName);
        if (requestParams != null) {
            RestHandler restHandler = getRestHandler();
            SessionRequestParams params = requestParams.getFirst();
            List<RequestParam> queryParams = requestParams.getSecond();
            restHandler.checkRecording(params, queryParams, new ApiCallbackWrapper<>(new ApiCallbackWrapper.ResponseListener<RecorderResponse>() {
                @Override
                public void onResponse(RecorderResponse recorderResponse) {
                    RequestParam param;
                    Intrinsics.checkParameterIsNotNull(recorderResponse, "responseBody");
                    // Both recording id and sid are needed; if either is missing,
                    // fallbackOnInitFailure runs with the same order.
                    if (recorderResponse.getRecordingId() != null && recorderResponse.getSid() != null) {
                        // Finds the sid query parameter this request sent, so the server's sid can
                        // be compared with it; null only if no such parameter exists.
                        Iterator<RequestParam> it = requestParams.getSecond().iterator();
                        while (true) {
                            if (it.hasNext()) {
                                param = it.next();
                                if (Intrinsics.areEqual(param.getKey(), "sid")) {
                                    break;
                                }
                            } else {
                                param = null;
                                break;
                            }
                        }
                        String lastSid = param != null ? param.getValue() : null;
                        RecorderApiHandler.this.handleRecordingResponse(fromCache, recordOrder, recorderResponse, lastSid);
                        return;
                    }
                    RecorderApiHandler.this.fallbackOnInitFailure(fromCache, recordOrder);
                }

                @Override
                public void onFailure() {
                    // Transport or HTTP failure goes through fallbackOnRestFailure, which retries
                    // with order "0" rather than recordOrder.
                    RecorderApiHandler.this.fallbackOnRestFailure(fromCache);
                }
            }));
        }
    }

    /**
     * Sends the identifier together with merged user and global properties; an acknowledgement
     * marks the user identified, which stops later calls here.
     */
    public final void sendSessionEvents() {
        if (isSessionSyncDisabled()) {
            return;
        }
        SessionEventRequest sessionEventRequest = new SessionEventRequest(getVisitorUtils().getVisitorId(getSessionHandler().getSessionName()), RecorderSettings.INSTANCE.getUserIdentifier(), JsonBuilder.INSTANCE.createPropertiesJson(RecorderSettings.INSTANCE.getUserProperties(), RecorderSettings.INSTANCE.getGlobalProperties(), true));
        getRestHandler().sendUserProperties(sessionEventRequest, new ApiCallbackWrapper<>(new UserPropertiesCallback()));
    }

    /**
     * The visitor id may still be null here before the server has assigned one; the last request
     * field is always null.
     */
    public final void sendSessionStart(final boolean fromCache, final String sessionName) {
        Intrinsics.checkParameterIsNotNull(sessionName, "sessionName");
        SessionInitRequest sessionInitRequest = new SessionInitRequest(RecorderSettings.INSTANCE.getApiKey(), getVisitorUtils().getVisitorId(sessionName), RecorderSettings.INSTANCE.getUserIdentifier(), RecorderSettings.INSTANCE.getGlobalProperties(), null);
        getRestHandler().initSession(sessionInitRequest, new ApiCallbackWrapper<>(new ApiCallbackWrapper.ResponseListener<SessionData>() {
            @Override
            public void onResponse(SessionData sessionData) {
                Intrinsics.checkParameterIsNotNull(sessionData, "responseBody");
                // Three outcomes: with a visitor id the start completes; without one but with
                // recording allowed it falls back; with neither the data is only saved.
                if (sessionData.getVisitorId() != null || sessionData.isRecordingAllowed()) {
                    if (sessionData.getVisitorId() != null) {
                        RecorderApiHandler.this.completeSessionStart(fromCache, sessionData, sessionName);
                        return;
                    } else {
                        RecorderApiHandler.this.fallbackOnRestFailure(fromCache);
                        return;
                    }
                }
                RecorderApiHandler.this.saveSession(sessionData, fromCache);
            }

            @Override
            public void onFailure() {
                RecorderApiHandler.this.fallbackOnRestFailure(fromCache);
            }
        }));
    }

    /**
     * Sends the last update timestamp and duration from settings; SessionUpdateCallback clears the
     * pending flag on success, so a failed update is sent again on the next call.
     */
    public final void sendSessionUpdate() {
        Session session = getSessionHandler().getCurrentSession();
        if (isSessionInvalid(session)) {
            return;
        }
        Intrinsics.checkExpressionValueIsNotNull(session, "session");
        SessionUpdateRequest sessionUpdateRequest = buildSessionUpdateRequest(session);
        if (sessionUpdateRequest != null) {
            getRestHandler().updateSession(sessionUpdateRequest, new ApiCallbackWrapper<>(new SessionUpdateCallback()));
        }
    }

    /**
     * Every session start asks for recording order "0" first.
     */
    public final void startRecordingSession(boolean fromCache, String sessionName) {
        Intrinsics.checkParameterIsNotNull(sessionName, "sessionName");
        sendRecordingRequest(fromCache, sessionName, "0");
    }
}
