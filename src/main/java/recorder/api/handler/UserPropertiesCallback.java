/*
 * Marks the user identified once properties are acknowledged, which makes isSessionSyncDisabled
 * true and stops further sendSessionEvents calls; a failure leaves the flag unset so the next call
 * retries.
 */
package recorder.api.handler;

import app.recorder.sdk.core.api.ApiCallbackWrapper;
import app.recorder.sdk.core.api.model.AckResponse;
import app.recorder.sdk.core.util.RecorderSettings;

import kotlin.jvm.internal.Intrinsics;

public final class UserPropertiesCallback implements ApiCallbackWrapper.ResponseListener<AckResponse> {
    public UserPropertiesCallback() {
    }

    @Override
    public void onResponse(AckResponse ackResponse) {
        Intrinsics.checkParameterIsNotNull(ackResponse, "responseBody");
        RecorderSettings.INSTANCE.setUserIdentified(true);
    }

    @Override
    public void onFailure() {
    }
}
