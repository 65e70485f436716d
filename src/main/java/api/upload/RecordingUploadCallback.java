/*
 * Carries one recording upload's outcome back to UploadApiHandler. The constructor records the
 * session name, the session flag and the recording order. onFailure passes only the flag to
 * handleUploadError, while onSuccess defers cleanUpRecording, with all three values, through
 * SuccessRunnable.
 */
package api.upload;

import android.os.Handler;

import app.recorder.sdk.core.api.RestHandler;

import kotlin.jvm.internal.Intrinsics;

/**
 * Callback for a recording upload. Failure handling and cleanup take the current-session branch
 * when useCurrentSession is true.
 */
public final class RecordingUploadCallback implements RestHandler.Callback<Void> {
    public final boolean useCurrentSession;
    public final String recordingOrder;
    public final String sessionName;
    public final UploadApiHandler uploadApiHandler;

    /**
     * Holds the whole callback and reads its three values only when run.
     */
    private static final class SuccessRunnable implements Runnable {
        private final RecordingUploadCallback uploadCallback;

        public SuccessRunnable(RecordingUploadCallback uploadCallback) {
            this.uploadCallback = uploadCallback;
        }

        @Override
        public void run() {
            this.uploadCallback.uploadApiHandler.cleanUpRecording(this.uploadCallback.sessionName, this.uploadCallback.useCurrentSession, this.uploadCallback.recordingOrder);
        }
    }

    public RecordingUploadCallback(UploadApiHandler uploadApiHandler, String sessionName, boolean useCurrentSession, String recordingOrder) {
        this.uploadApiHandler = uploadApiHandler;
        this.sessionName = sessionName;
        this.useCurrentSession = useCurrentSession;
        this.recordingOrder = recordingOrder;
    }

    @Override
    public void onFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.uploadApiHandler.handleUploadError(this.useCurrentSession);
    }

    @Override
    public void onSuccess(int statusCode, Void responseBody) {
        // The no-argument Handler binds to the calling thread's Looper. RestHandler calls back on
        // the main thread, so cleanup runs on a later main-loop turn, after onSuccess has
        // returned.
        new Handler().post(new SuccessRunnable(this));
    }
}
