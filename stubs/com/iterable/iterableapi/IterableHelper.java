// Part of the engagement SDK's small working replacement (not served): its callback types.
package com.iterable.iterableapi;

import android.net.Uri;

import org.json.JSONObject;

public class IterableHelper {
    public interface SuccessHandler {
        void onSuccess(JSONObject data);
    }

    public interface FailureHandler {
        void onFailure(String reason, JSONObject data);
    }

    public interface IterableUrlCallback {
        void execute(Uri url);
    }
}
