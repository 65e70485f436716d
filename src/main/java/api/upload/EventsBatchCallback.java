package api.upload;

import android.os.Handler;

import app.recorder.sdk.core.api.RestHandler;

import kotlin.jvm.internal.Intrinsics;

/**
 * Callback for a recording upload. The retry field carries useCurrentSession, so failure handling
 * and cleanup take the current-session branch when it is true.
 */
public final class EventsBatchCallback implements RestHandler.Callback<Void> {
    public final boolean retry;
    public final String recordingOrder;
    public final String sessionName;
    public final UploadApiHandler uploadApiHandler;

    private static final class SuccessRunnable implements Runnable {
        private final EventsBatchCallback batchCallback;

        public SuccessRunnable(EventsBatchCallback batchCallback) {
            this.batchCallback = batchCallback;
        }

        @Override
        public void run() {
            this.batchCallback.uploadApiHandler.cleanUpRecording(this.batchCallback.sessionName, this.batchCallback.retry, this.batchCallback.recordingOrder);
        }
    }

    public EventsBatchCallback(UploadApiHandler uploadApiHandler, String sessionName, boolean retry, String recordingOrder) {
        this.uploadApiHandler = uploadApiHandler;
        this.sessionName = sessionName;
        this.retry = retry;
        this.recordingOrder = recordingOrder;
    }

    @Override
    public void onFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.uploadApiHandler.handleUploadError(this.retry);
    }

    @Override
    public void onSuccess(int statusCode, java.lang.Void responseBody) {
        // Handler() binds to the calling thread's Looper, so cleanup runs on that looper. It
        // throws if that thread has none.
        new Handler().post(new EventsBatchCallback.SuccessRunnable(this));
    }
}
