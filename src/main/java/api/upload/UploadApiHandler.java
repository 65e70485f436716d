/*
 * Builds and sends two kinds of upload for a recorded session: a multipart recording (video file
 * plus event and record data parts) and a batch of events. Both paths run the same steps:
 * isUploadBlocked checks the Wi-Fi-only setting, a bundle is built that throws an UploadException
 * subclass when the session, rid, sid, visitor id, duration or path is missing, then a session
 * update is sent, then the REST call with a callback. The useCurrentSession flag picks the session
 * data and decides between cache handler calls and file deletion afterward. Collaborators are
 * resolved lazily through the provider singletons on the first getter call.
 */
package api.upload;

import app.recorder.sdk.core.util.annotations.LogAspect;

import app.recorder.sdk.core.core.record.model.RecordData;
import app.recorder.sdk.core.api.client.Encryptor;
import app.recorder.sdk.core.api.client.request.part.Part;
import app.recorder.sdk.core.api.client.request.part.StringPart;
import app.recorder.sdk.core.api.client.request.part.FilePart;
import app.recorder.sdk.core.api.rest.query.RequestParam;
import app.recorder.sdk.core.api.model.AckResponse;
import app.recorder.sdk.core.api.model.EventsRequest;
import app.recorder.sdk.core.api.model.RecorderResponse;
import app.recorder.sdk.core.api.model.SessionData;
import app.recorder.sdk.core.core.event.model.Event;
import app.recorder.sdk.core.api.ApiCallbackWrapper;
import app.recorder.sdk.core.api.RestHandler;
import app.recorder.sdk.core.api.Server;
import app.recorder.sdk.core.json.JsonConversionHandler;
import app.recorder.sdk.core.util.FileUtils;
import app.recorder.sdk.core.util.Logger;
import app.recorder.sdk.core.util.NetworkUtils;
import app.recorder.sdk.core.util.RecorderSettings;
import app.recorder.sdk.core.util.VisitorUtils;
import recorder.api.handler.RecorderApiHandler;
import recorder.api.handler.SessionHandlerBase;

import java.io.File;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class UploadApiHandler extends SessionHandlerBase {
    /**
     * Filled once by the static initializer, with indices in the order listed there.
     */
    public static final KProperty[] $$delegatedProperties;
    /**
     * Each Lazy runs its provider on the first getter call and returns that cached value
     * afterward. LazyKt.lazy without a mode argument is synchronized, so concurrent first calls
     * still resolve once.
     */
    public final Lazy jsonConversionHandler$delegate;
    public final Lazy recorderApiHandler$delegate;
    public final Lazy restHandler$delegate;
    public final Lazy server$delegate;
    public final Lazy visitorUtils$delegate;

    /**
     * Value holder for one events upload. The url is the encrypted API key built in
     * createEventsBatch, and equality and hashing cover all three fields.
     */
    public static final class EventsBatchBundle {
        public final List<Event> events;
        public final List<RequestParam> queries;
        public final String url;

        public EventsBatchBundle(String url, List<? extends Event> events, List<RequestParam> queries) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(events, "events");
            Intrinsics.checkNotNullParameter(queries, "queries");
            this.url = url;
            // The unchecked cast only widens the element type for the getter. The list is stored
            // as passed, not copied.
            this.events = (List<Event>) events;
            this.queries = queries;
        }

        public final List<Event> getEvents() {
            return this.events;
        }

        public final List<RequestParam> getQueries() {
            return this.queries;
        }

        public final String getUrl() {
            return this.url;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof EventsBatchBundle)) {
                return false;
            }
            EventsBatchBundle eventsBatchBundle = (EventsBatchBundle) o;
            if (!Intrinsics.areEqual(this.url, eventsBatchBundle.url) || !Intrinsics.areEqual(this.events, eventsBatchBundle.events) || !Intrinsics.areEqual(this.queries, eventsBatchBundle.queries)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String str = this.url;
            int i = 0;
            // The hash is built as (url*31 + events)*31 + queries. The null branches are never
            // taken for instances made by this constructor, which rejects nulls.
            int result = ((str != null ? str.hashCode() : 0) * 31) + (this.events != null ? this.events.hashCode() : 0);
            List<RequestParam> list = this.queries;
            if (list != null) {
                i = list.hashCode();
            }
            return (result * 31) + i;
        }

        @Override
        public String toString() {
            return "EventsBatchBundle(url=" + this.url + ", events=" + this.events + ", queries=" + this.queries + ")";
        }
    }


    /**
     * Same shape as EventsBatchBundle but carries multipart parts. Here the url is the encrypted
     * session endpoint from createRecordingBundle.
     */
    public static final class RecordingDataBundle {
        public final List<Part> parts;
        public final List<RequestParam> queries;
        public final String url;

        public RecordingDataBundle(String url, List<? extends Part> parts, List<RequestParam> queries) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(parts, "parts");
            Intrinsics.checkNotNullParameter(queries, "queries");
            this.url = url;
            this.parts = (List<Part>) parts;
            this.queries = queries;
        }

        public final List<Part> getParts() {
            return this.parts;
        }

        public final List<RequestParam> getQueries() {
            return this.queries;
        }

        public final String getUrl() {
            return this.url;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RecordingDataBundle)) {
                return false;
            }
            RecordingDataBundle recordingDataBundle = (RecordingDataBundle) o;
            if (!Intrinsics.areEqual(this.url, recordingDataBundle.url) || !Intrinsics.areEqual(this.parts, recordingDataBundle.parts) || !Intrinsics.areEqual(this.queries, recordingDataBundle.queries)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String str = this.url;
            int i = 0;
            int result = ((str != null ? str.hashCode() : 0) * 31) + (this.parts != null ? this.parts.hashCode() : 0);
            List<RequestParam> list = this.queries;
            if (list != null) {
                i = list.hashCode();
            }
            return (result * 31) + i;
        }

        @Override
        public String toString() {
            return "RecordingDataBundle(url=" + this.url + ", parts=" + this.parts + ", queries=" + this.queries + ")";
        }
    }

    static {
        // One entry per lazily resolved property: 0 server, 1 recorderApiHandler, 2 restHandler,
        // 3 jsonConversionHandler, 4 visitorUtils.
        KProperty[] properties = new KProperty[5];
        PropertyReference1Impl propertyReference1Impl = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UploadApiHandler.class), "server", "getServer()Lcom/smartlook/sdk/smartlook/api/Server;");
        Reflection.property1(propertyReference1Impl);
        properties[0] = propertyReference1Impl;
        PropertyReference1Impl propertyReference1Impl2 = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UploadApiHandler.class), "recorderApiHandler", "getRecorderApiHandler()Lcom/smartlook/sdk/smartlook/api/handlers/RecorderApiHandler;");
        Reflection.property1(propertyReference1Impl2);
        properties[1] = propertyReference1Impl2;
        PropertyReference1Impl propertyReference1Impl3 = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UploadApiHandler.class), "restHandler", "getRestHandler()Lcom/smartlook/sdk/smartlook/api/RestHandler;");
        Reflection.property1(propertyReference1Impl3);
        properties[2] = propertyReference1Impl3;
        PropertyReference1Impl propertyReference1Impl4 = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UploadApiHandler.class), "jsonConversionHandler", "getJsonConversionHandler()Lcom/smartlook/sdk/smartlook/json/JsonConversionHandler;");
        Reflection.property1(propertyReference1Impl4);
        properties[3] = propertyReference1Impl4;
        PropertyReference1Impl propertyReference1Impl5 = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UploadApiHandler.class), "visitorUtils", "getVisitorUtils()Lcom/smartlook/sdk/smartlook/util/VisitorUtils;");
        Reflection.property1(propertyReference1Impl5);
        properties[4] = propertyReference1Impl5;
        $$delegatedProperties = properties;
    }

    /**
     * No dependency is resolved during construction. Each one is fetched on its first getter call.
     */
    public UploadApiHandler() {
        this.server$delegate = LazyKt.lazy(ServerProvider.INSTANCE);
        this.recorderApiHandler$delegate = LazyKt.lazy(RecorderApiHandlerProvider.INSTANCE);
        this.restHandler$delegate = LazyKt.lazy(RestHandlerProvider.INSTANCE);
        this.jsonConversionHandler$delegate = LazyKt.lazy(JsonConversionHandlerProvider.INSTANCE);
        this.visitorUtils$delegate = LazyKt.lazy(VisitorUtilsProvider.INSTANCE);
    }

    public final StringPart createEventDataPart(String dataPacket) {
        // In createRecordingBundle this receives the string returned by getRecordingUrl.
        return new StringPart("event_data", dataPacket);
    }

    public final RestHandler getRestHandler() {
        Lazy lazy = this.restHandler$delegate;
        return (RestHandler) lazy.getValue();
    }

    public final FilePart createVideoPart(String folderName, String recordingOrder) {
        // The part references the file as-is. Nothing here checks that it exists.
        File recording = FileUtils.getRecordingFile(false, folderName, recordingOrder);
        return new FilePart("video_data", recording);
    }

    /**
     * Path and duration are read before the session lookup, so a missing path or duration throws
     * its own exception before any MissingDataException.
     */
    public final RecordingDataBundle createRecordingBundle(boolean useCurrentSession, String folderName, String recordingOrder) throws MissingUrlException, MissingDurationException, MissingDataException {
        String recordingUrl = getRecordingUrl(folderName, recordingOrder);
        long recordingDuration = getRecordingDuration(folderName, recordingOrder);
        SessionData session = getSessionByName(useCurrentSession, folderName);
        RecorderResponse recordingResponse = getRecordingResponseForSession(useCurrentSession, recordingOrder, folderName);
        if (session == null || recordingResponse == null) {
            throw new MissingDataException();
        }
        // The url passed to sendRecording is the session endpoint after encryptValue, not a plain
        // address.
        String encryptedUrl = Encryptor.INSTANCE.encryptValue(session.getEndpoint().getUrl());
        // Parts are ordered video, event_data, record_data. The same string feeds event_data
        // unchanged and is parsed as a JSON object for record_data, so non-JSON text makes
        // createRecordDataPart throw here.
        List<Part> parts = CollectionsKt.listOf(new Part[]{createVideoPart(folderName, recordingOrder), createEventDataPart(recordingUrl), createRecordDataPart(recordingOrder, recordingUrl)});
        // Query params are filled in a fixed order: group, rid, vid, serverHost, duration. A null
        // rid or visitor id throws mid-fill, and the partial array is dropped.
        RequestParam[] requestParamArr = new RequestParam[5];
        requestParamArr[0] = new RequestParam("group", session.getSessionInfo().getGroup());
        String rid = recordingResponse.getRid();
        if (rid == null) {
            throw new MissingDataException();
        }
        requestParamArr[1] = new RequestParam("rid", rid);
        String visitorId = getVisitorUtils().getVisitorId(folderName);
        if (visitorId == null) {
            throw new MissingDataException();
        }
        requestParamArr[2] = new RequestParam("vid", visitorId);
        requestParamArr[3] = new RequestParam("serverHost", getServer().getHost());
        requestParamArr[4] = new RequestParam("duration", recordingDuration);
        return new RecordingDataBundle(encryptedUrl, parts, CollectionsKt.listOf(requestParamArr));
    }

    public final String getRecordingUrl(String folderName, String recordingOrder) throws MissingUrlException {
        // A null result from trimToNull becomes MissingUrlException. Any other result is returned
        // unchanged.
        String recordingPath = FileUtils.trimToNull(FileUtils.Companion.getRecordingPath(false, folderName, recordingOrder));
        if (recordingPath != null) {
            return recordingPath;
        }
        throw new MissingUrlException();
    }

    public final void handleUploadError(boolean useCurrentSession) {
        // Only the current session tells the cache handler about the failure. For a stored session
        // nothing is recorded and no files are deleted.
        if (useCurrentSession) {
            getCacheHandler().onUploadFailed();
        }
    }

    public final void onRestUploadFailed(boolean useCurrentSession) {
        // Reached from the events callback's onFailure. The batch files are left in place.
        Logger.warn(LogAspect.PRIVATE, "UploadApiHandler", "Upload events batch rest call failed -> fallback");
        handleUploadError(useCurrentSession);
    }

    public final void onRecordingUploadFailed(boolean useCurrentSession, String folderName) {
        // For a stored session, the session is removed only if it has no remaining event or video
        // files. For the current session, a retry flag is set on the cache instead.
        if (!useCurrentSession) {
            deleteSessionIfEmpty(folderName);
        } else {
            getCacheHandler().setUploadRetry(true);
        }
    }


    /**
     * Order: blocked check, bundle build, session update, send. Any exception while building is
     * caught here and routed to onRecordingUploadFailed, and no request is made. This includes
     * NumberFormatException from duration parsing and JSON errors rethrown by
     * createRecordDataPart.
     */
    public final void uploadRecording(String sessionName, boolean useCurrentSession, String recordingOrder) {
        Intrinsics.checkNotNullParameter(sessionName, "sessionName");
        Intrinsics.checkNotNullParameter(recordingOrder, "recordingOrder");
        RecordingDataBundle recordingBundle;
        // isUploadBlocked has already reported the failure to the cache for the current session,
        // so returning here needs no further handling.
        if (isUploadBlocked(useCurrentSession)) {
            return;
        }
        try {
            recordingBundle = createRecordingBundle(useCurrentSession, sessionName, recordingOrder);
        } catch (Exception e) {
            onRecordingUploadFailed(useCurrentSession, sessionName);
            return;
        }
        getRecorderApiHandler().sendSessionUpdate();
        // The callback gets this handler and the same session name, flag and order. Response
        // handling lives in RecordingUploadCallback.
        getRestHandler().sendRecording(recordingBundle.getUrl(), recordingBundle.getParts(), recordingBundle.getQueries(), new RecordingUploadCallback(this, sessionName, useCurrentSession, recordingOrder));
    }

    public final void uploadEventsBatch(File batchPath, File[] batchPaths, EventsRequest eventsRequest, boolean useCurrentSession, String recordingOrder, String sessionName) {
        Intrinsics.checkNotNullParameter(eventsRequest, "eventsRequest");
        Intrinsics.checkNotNullParameter(recordingOrder, "recordingOrder");
        Intrinsics.checkNotNullParameter(sessionName, "sessionName");
        EventsBatchBundle eventsBatch;
        if (isUploadBlocked(useCurrentSession)) {
            return;
        }
        try {
            // Unlike uploadRecording, a build failure here discards the batch. deleteBatchFile
            // removes batchPath and calls onUploadComplete whatever useCurrentSession is.
            eventsBatch = createEventsBatch(eventsRequest, useCurrentSession, recordingOrder, sessionName);
        } catch (Exception e) {
            deleteBatchFile(batchPath);
            return;
        }
        getRecorderApiHandler().sendSessionUpdate();
        // The listener captures the method's parameters. An ack deletes files through
        // onBatchUploaded, while a failure only reaches the cache handler and keeps the files.
        getRestHandler().sendEvents(eventsBatch.getUrl(), eventsBatch.getEvents(), eventsBatch.getQueries(), new ApiCallbackWrapper<>(new ApiCallbackWrapper.ResponseListener<AckResponse>() {
            @Override
            public void onResponse(AckResponse responseBody) {
                Intrinsics.checkNotNullParameter(responseBody, "responseBody");
                UploadApiHandler.this.onBatchUploaded(useCurrentSession, batchPath, batchPaths);
            }

            @Override
            public void onFailure() {
                UploadApiHandler.this.onRestUploadFailed(useCurrentSession);
            }
        }));
    }

    public final void deleteSessionIfEmpty(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        // Both folder checks must pass, and they short-circuit. If either folder still has
        // content, the session file and visitor entry stay.
        if (FileUtils.isEmptyFolder(FileUtils.getSessionEventsFolder(true, false, sessionId)) && FileUtils.isEmptyFolder(FileUtils.getSessionVideoFolder(true, false, sessionId))) {
            FileUtils.deleteFile(FileUtils.getSessionFile(true, false, sessionId));
            getVisitorUtils().removeSession(sessionId);
        }
    }

    public final Server getServer() {
        Lazy lazy = this.server$delegate;
        return (Server) lazy.getValue();
    }

    public final RecorderApiHandler getRecorderApiHandler() {
        Lazy lazy = this.recorderApiHandler$delegate;
        return (RecorderApiHandler) lazy.getValue();
    }

    /**
     * Session and response are chosen by the flag alone. folderName is used only for the visitor
     * id lookup.
     */
    public final EventsBatchBundle createEventsBatch(EventsRequest eventsRequest, boolean useCurrentSession, String recordingOrder, String folderName) throws MissingDataException {
        SessionData currentSession = getCurrentSession(useCurrentSession);
        RecorderResponse recordingResponse = getRecordingResponse(useCurrentSession, recordingOrder);
        if (currentSession == null || recordingResponse == null) {
            throw new MissingDataException();
        }
        // The url slot carries the session project's API key after encryptKey, and sendEvents
        // receives it as its url argument.
        String encryptedUrl = Encryptor.INSTANCE.encryptKey(currentSession.getProjectInfo().getApiKey());
        List<Event> events = eventsRequest.getEvents();
        // Query params in order: rid, sid, vid, key, group. Each null check throws before the
        // later slots are filled.
        RequestParam[] requestParamArr = new RequestParam[5];
        String rid = recordingResponse.getRid();
        if (rid == null) {
            throw new MissingDataException();
        }
        requestParamArr[0] = new RequestParam("rid", rid);
        String sid = recordingResponse.getSid();
        if (sid == null) {
            throw new MissingDataException();
        }
        requestParamArr[1] = new RequestParam("sid", sid);
        String visitorId = getVisitorUtils().getVisitorId(folderName);
        if (visitorId == null) {
            throw new MissingDataException();
        }
        requestParamArr[2] = new RequestParam("vid", visitorId);
        // key is read from the global RecorderSettings, not from the session project info used for
        // the url above.
        requestParamArr[3] = new RequestParam("key", RecorderSettings.INSTANCE.getApiKey());
        requestParamArr[4] = new RequestParam("group", currentSession.getSessionInfo().getGroup());
        return new EventsBatchBundle(encryptedUrl, events, CollectionsKt.listOf(requestParamArr));
    }

    public final VisitorUtils getVisitorUtils() {
        Lazy lazy = this.visitorUtils$delegate;
        return (VisitorUtils) lazy.getValue();
    }

    public final StringPart createRecordDataPart(String recordingOrder, String recordingData) {
        try {
            // The text must parse as a JSON object. RecordData is built from it with the recording
            // order, then serialized again by the JSON conversion handler.
            RecordData recordData = RecordData.Companion.fromJson(recordingOrder, new JSONObject(recordingData));
            return new StringPart("record_data", getJsonConversionHandler().toJson(recordData));
        } catch (Throwable th) {
            // sneakyThrow always throws, so this throw is never reached. It only lets the method
            // end without a return value.
            throw sneakyThrow(th);
        }
    }

    public final void onBatchUploaded(boolean useCurrentSession, File batchPath, File[] batchPaths) {
        // For the current session only batchPath is deleted and batchPaths is ignored; then the
        // cache is marked complete.
        if (useCurrentSession) {
            if (batchPath != null) {
                FileUtils.deleteFile(batchPath);
            }
            getCacheHandler().onUploadComplete();
            return;
        }
        Logger.debug(LogAspect.PRIVATE, "UploadApiHandler", "Upload events batch response batchPath=[" + batchPath + ']');
        // For a stored session a single batchPath takes priority. Otherwise every file in
        // batchPaths is deleted, and the cache is not touched.
        if (batchPath != null) {
            FileUtils.deleteFile(batchPath);
        } else {
            FileUtils.Companion.deleteFiles(batchPaths);
        }
    }

    public final JsonConversionHandler getJsonConversionHandler() {
        Lazy lazy = this.jsonConversionHandler$delegate;
        return (JsonConversionHandler) lazy.getValue();
    }

    public final long getRecordingDuration(String folderName, String recordingOrder) throws MissingDurationException {
        // Example: file text " 4500\n" gives 4500. Non-numeric text throws NumberFormatException,
        // which is not an UploadException but is still caught by uploadRecording's catch of
        // Exception.
        String duration = FileUtils.trimToNull(FileUtils.readFileText(false, folderName, recordingOrder));
        if (duration == null || duration.length() == 0) {
            throw new MissingDurationException();
        }
        return Long.parseLong(StringsKt.trim(duration).toString());
    }

    public final boolean isUploadBlocked(boolean useCurrentSession) {
        SessionData.UploadSettings uploadSettings = RecorderSettings.INSTANCE.getUploadSettings();
        // Blocked only when settings exist with Wi-Fi-only set and NetworkUtils disallows mobile.
        // Null settings or wifiOnly=false never block, whatever the network allows.
        if ((uploadSettings != null && uploadSettings.isWifiOnly()) && !NetworkUtils.isMobileAllowed()) {
            Logger.debug(LogAspect.PRIVATE, "UploadApiHandler", "Cannot upload recording data -> no WIFI && mobile not allowed");
            if (useCurrentSession) {
                getCacheHandler().onUploadFailed();
            }
            return true;
        }
        return false;
    }

    public final void deleteBatchFile(File batchPath) {
        // A null path skips deletion. Deletion errors are swallowed, so onUploadComplete is
        // reached either way.
        if (batchPath != null) {
            try {
                FileUtils.deleteFile(batchPath);
            } catch (Exception e) {
            }
        }
        getCacheHandler().onUploadComplete();
    }

    public final void cleanUpRecording(String folderName, boolean useCurrentSession, String recordingOrder) {
        // Only this recording order's folders are removed. Other recordings of the same session
        // stay.
        File videoFolder = FileUtils.getVideoFolder(true, false, folderName, recordingOrder);
        File recordingFolder = FileUtils.Companion.getRecordingFolder(true, false, folderName, recordingOrder);
        FileUtils.deleteFile(videoFolder);
        FileUtils.deleteFile(recordingFolder);
        Logger.debug(LogAspect.PRIVATE, "UploadApiHandler", "videoFolderPath=[" + videoFolder.getPath() + ']');
        // The visitor id check runs after deleteSessionIfEmpty, so it sees the state left by any
        // removeSession call just made.
        if (!useCurrentSession) {
            deleteSessionIfEmpty(folderName);
            if (getVisitorUtils().getVisitorId(folderName) != null) {
                getCacheHandler().clearCachedRecording();
            }
            return;
        }
        // For the current session the retry flag set by onRecordingUploadFailed is cleared.
        getCacheHandler().setUploadRetry(false);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Checked exceptions that name which input was absent. uploadRecording and uploadEventsBatch
     * catch them through their catch of Exception.
     */
    public abstract static class UploadException extends Exception {
    }

    public static final class MissingDurationException extends UploadException {
    }

    public static final class MissingUrlException extends UploadException {
    }

    public static final class MissingDataException extends UploadException {
    }

}
