// Small working replacement for the engagement SDK (not served). It keeps its state in memory and
// answers from it; what it would send to its servers is kept in `sent`. Its servers are not rebuilt:
// `inAppManager.serverMessages`, `openPush` and `handleAppLink` play their part.
package com.iterable.iterableapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the user, token and config in memory only. Every call that would reach the servers goes
 * through send, which stores the request body, tagged with its path and the user, in sent. Unlike
 * the real SDK, it then reports success at once on the calling thread.
 */
public class IterableApi {
    private static IterableApi sharedInstance = new IterableApi();

    Context context;
    public String apiKey;
    public IterableConfig config;
    public String email;
    public String userId;
    public String deviceToken;
    public boolean pushEnabled;
    /** Each request the SDK would send, with its path under "path". */
    public final List<JSONObject> sent = new ArrayList<>();
    private Bundle payloadData;
    private IterableAttributionInfo attributionInfo;
    private final IterableInAppManager inAppManager = new IterableInAppManager(this);

    public static IterableApi getInstance() {
        return sharedInstance;
    }

    /** Starts the SDK afresh, as at an app's start, with nothing held in memory. */
    public static void initialize(Context context, String apiKey, IterableConfig config) {
        // A fresh instance drops any user and token, whereas the real SDK restores the stored
        // email or user ID on initialize.
        sharedInstance = new IterableApi();
        sharedInstance.context = context.getApplicationContext();
        sharedInstance.apiKey = apiKey;
        sharedInstance.config = config;
    }

    public IterableInAppManager getInAppManager() {
        return inAppManager;
    }

    /**
     * Only stores the identity. The real SDK also persists it and, on login, registers for push
     * when autoPushRegistration is set and syncs in-app messages.
     */
    public void setEmail(String email) {
        this.email = email;
        this.userId = null;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        this.email = null;
    }

    boolean isUserSet() {
        return email != null || userId != null;
    }

    public void updateEmail(String newEmail, IterableHelper.SuccessHandler successHandler, IterableHelper.FailureHandler failureHandler) {
        if (send("users/updateEmail", json("newEmail", newEmail), successHandler, failureHandler)) {
            email = newEmail;
        }
    }

    void track(String eventName, JSONObject dataFields, IterableHelper.SuccessHandler successHandler, IterableHelper.FailureHandler failureHandler) {
        JSONObject body = json("eventName", eventName);
        put(body, "dataFields", dataFields);
        send("events/track", body, successHandler, failureHandler);
    }

    void trackPurchase(double total, List<CommerceItem> items, JSONObject dataFields, IterableHelper.SuccessHandler successHandler, IterableHelper.FailureHandler failureHandler) {
        JSONObject body = json("total", total);
        List<JSONObject> itemsJson = new ArrayList<>();
        for (CommerceItem item : items) {
            JSONObject itemJson = json("id", item.id);
            put(itemJson, "name", item.name);
            put(itemJson, "price", item.price);
            put(itemJson, "quantity", item.quantity);
            itemsJson.add(itemJson);
        }
        put(body, "items", new JSONArray(itemsJson));
        put(body, "dataFields", dataFields);
        send("commerce/trackPurchase", body, successHandler, failureHandler);
    }

    void updateUser(JSONObject dataFields, IterableHelper.SuccessHandler successHandler, IterableHelper.FailureHandler failureHandler) {
        send("users/update", json("dataFields", dataFields), successHandler, failureHandler);
    }

    /** Registers this device's token for the current user and broadcasts it inside the app. */
    public void registerForPush() {
        if (!isUserSet()) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (send("users/registerDeviceToken", json("token", token), null, null)) {
                deviceToken = token;
                pushEnabled = true;
                Intent intent = new Intent("com.iterable.iterableapi.TOKEN").putExtra("token", token);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    public void disablePush() {
        disableToken(false, null, null);
    }

    void disableToken(boolean allUsers, IterableHelper.SuccessHandler successHandler, IterableHelper.FailureHandler failureHandler) {
        if (deviceToken == null) {
            if (failureHandler != null) {
                failureHandler.onFailure("No device token registered", null);
            }
            return;
        }
        JSONObject body = json("token", deviceToken);
        put(body, "allUsers", allUsers);
        if (send("users/disableDevice", body, successHandler, failureHandler)) {
            pushEnabled = false;
        }
    }

    public Bundle getPayloadData() {
        return payloadData;
    }

    public IterableAttributionInfo getAttributionInfo() {
        return attributionInfo;
    }

    /** Stand-in for a push being opened: keeps its payload and attribution, then runs its action. */
    public void openPush(Bundle extras) throws JSONException {
        payloadData = extras;
        JSONObject metadata = new JSONObject(extras.getString("itbl", "{}"));
        attributionInfo = new IterableAttributionInfo(metadata.optInt("campaignId"), metadata.optInt("templateId"), metadata.optString("messageId"));
        JSONObject action = metadata.optJSONObject("defaultAction");
        if (action != null) {
            handleAction(new IterableAction(action.optString("type"), action.optString("data", null), action.optString("userInput", null)), IterableActionSource.PUSH);
        }
    }

    /** Stand-in for an app link being opened: hands it to the URL handler. */
    public static boolean handleAppLink(String uri) {
        return sharedInstance.handleAction(new IterableAction("openUrl", uri, null), IterableActionSource.APP_LINK);
    }

    /** The SDK's own links are web links to its link path, /a/. */
    static boolean isIterableDeeplink(String uri) {
        Uri parsed = Uri.parse(uri);
        return ("https".equals(parsed.getScheme()) || "http".equals(parsed.getScheme())) && parsed.getPath() != null && parsed.getPath().startsWith("/a/");
    }

    private boolean handleAction(IterableAction action, IterableActionSource source) {
        if (config == null) {
            return false;
        }
        IterableActionContext actionContext = new IterableActionContext(action, source);
        if ("openUrl".equals(action.type)) {
            return config.urlHandler != null && config.urlHandler.handleIterableURL(Uri.parse(action.data), actionContext);
        }
        return config.customActionHandler != null && config.customActionHandler.handleIterableCustomAction(action, actionContext);
    }

    /** Keeps the request for the current user and answers it, or fails it when no user is set. */
    private boolean send(String path, JSONObject body, IterableHelper.SuccessHandler successHandler, IterableHelper.FailureHandler failureHandler) {
        if (!isUserSet()) {
            if (failureHandler != null) {
                failureHandler.onFailure("No user set: call setEmail or setUserId first", null);
            }
            return false;
        }
        put(body, "path", path);
        put(body, email != null ? "email" : "userId", email != null ? email : userId);
        sent.add(body);
        if (successHandler != null) {
            // Answers synchronously with an empty object, where the real SDK calls back only after
            // the server responds.
            successHandler.onSuccess(new JSONObject());
        }
        return true;
    }

    private static JSONObject json(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
