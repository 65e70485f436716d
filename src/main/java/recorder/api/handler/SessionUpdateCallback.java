/*
 * Clears the session-update-pending flag once an update is acknowledged, so later
 * sendSessionUpdate calls return early until the flag is set again; a failure leaves it set for a
 * retry.
 */
package recorder.api.handler;

import app.recorder.sdk.core.api.ApiCallbackWrapper;
import app.recorder.sdk.core.api.model.AckResponse;
import app.recorder.sdk.core.util.RecorderSettings;

import kotlin.jvm.internal.Intrinsics;

public final class SessionUpdateCallback implements ApiCallbackWrapper.ResponseListener<AckResponse> {
    public SessionUpdateCallback() {
    }

    @Override
    public void onResponse(AckResponse ackResponse) {
        Intrinsics.checkParameterIsNotNull(ackResponse, "responseBody");
        RecorderSettings.INSTANCE.setSessionUpdatePending(false);
    }

    @Override
    public void onFailure() {
    }
}
