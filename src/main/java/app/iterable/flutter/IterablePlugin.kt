/*
 * Bridges a Flutter method channel named "com.iterable.flutter" to the Iterable Android SDK. Calls
 * from Dart arrive in onMethodCall, which dispatches by name to a private handler. The handler
 * checks the arguments, calls IterableApi or IterableInternal, and answers through the Result,
 * either directly or later from a small success or failure handler class. In the other direction,
 * SDK callbacks become invokeMethod calls on the same channel: custom actions, URL actions, inbox
 * changes, token broadcasts and Firebase token fetches. The channel and context are set when the
 * plugin attaches to the engine and must exist before initialize runs. An action that arrives with
 * no channel is saved to shared preferences and replayed by the next initialize.
 */
package app.iterable.flutter

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.iterable.flutter.ErrorResponse.ApiErrorResponse
import app.iterable.flutter.ErrorResponse.FailureResponse
import app.iterable.flutter.ErrorResponse.MissingArgumentResponse
import app.iterable.flutter.ErrorResponse.MissingArgumentsResponse
import app.iterable.flutter.ErrorResponse.NotSupportedResponse
import app.iterable.flutter.ErrorResponse.UpdateErrorResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.iterable.iterableapi.CommerceItem
import com.iterable.iterableapi.IterableAction
import com.iterable.iterableapi.IterableActionContext
import com.iterable.iterableapi.IterableActivityMonitor
import com.iterable.iterableapi.IterableApi
import com.iterable.iterableapi.IterableConfig
import com.iterable.iterableapi.IterableHelper.FailureHandler
import com.iterable.iterableapi.IterableHelper.SuccessHandler
import com.iterable.iterableapi.IterableInAppManager
import com.iterable.iterableapi.IterableInternal
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import org.json.JSONObject

/**
 * One object plays every role: broadcast receiver for token intents, method call handler, in-app
 * listener, new-intent listener and activity-aware plugin. All of these callbacks share the three
 * nullable fields below.
 */
class IterablePlugin : BroadcastReceiver(), FlutterPlugin, MethodCallHandler, IterableInAppManager.Listener, NewIntentListener, ActivityAware {

    /**
     * Non-null only between registerChannel and onDetachedFromEngine; handleAction and
     * handleUrlAction test it to choose between sending an action and saving it.
     */
    private var channel: MethodChannel? = null
    /**
     * Application context taken from the engine binding. initialize dereferences it with !!, so
     * initialize must come after onAttachedToEngine, while the preferences helpers simply return
     * when it is null.
     */
    private var context: Context? = null
    /**
     * Current host activity, set on attach and cleared on every detach. Readers copy it into a
     * local first, so the null check and the use see the same value.
     */
    private var activity: Activity? = null
    /**
     * Single Gson instance used to turn a pending action into JSON and to read it back.
     */
    private val gson = Gson()

    /**
     * Receives local broadcasts registered in registerChannel. Only the token action is handled,
     * and its "token" extra is forwarded as onToken, which may be null if the extra is absent.
     * Broadcasts that arrive with no channel are dropped, not stored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (channel == null) {
            return
        }

        // The intent is asserted non-null; an intent with no action ends the call without doing
        // anything.
        val action = intent!!.action ?: return
        when (action) {
            "com.iterable.iterableapi.TOKEN" -> {
                val token = intent.getStringExtra("token")
                channel!!.invokeMethod("onToken", token)
            }
        }
    }

    /**
     * All channel, lifecycle-monitor and receiver setup happens in registerChannel, using the
     * binding's application context.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        registerChannel(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Once the channel is null, handleAction and handleUrlAction save actions to preferences
        // instead of sending them; the token receiver is unregistered until the next attach.
        channel!!.setMethodCallHandler(null)
        channel = null
        LocalBroadcastManager.getInstance(binding.applicationContext).unregisterReceiver(this)
    }

    /**
     * Stores the activity and subscribes to new intents, so deep links delivered while the app is
     * running reach onNewIntent.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        binding.addOnNewIntentListener(this)
    }

    /**
     * A reattach after a configuration change repeats the first-attach steps with the new
     * binding's activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        binding.addOnNewIntentListener(this)
    }

    /**
     * Both detach paths only drop the activity. The channel stays, so actions still reach Dart,
     * but handleUrlAction then skips restarting the activity's intent.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    /**
     * Inbox listener added in initialize. With no channel the update is dropped, not saved.
     */
    override fun onInboxUpdated() {
        channel?.invokeMethod("onInboxChanged", null)
    }

    /**
     * Each channel method name maps to exactly one private handler, and that handler owns the
     * reply. Unknown names answer notImplemented, which the Dart side sees as a
     * MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                initialize(call, result)
            }
            "setEmail" -> {
                setEmail(call, result)
            }
            "setUserId" -> {
                setUserId(call, result)
            }
            "getLastPushPayload" -> {
                getLastPushPayload(result)
            }
            "getAttributionInfo" -> {
                getAttributionInfo(result)
            }
            "handleInitialDeepLink" -> {
                handleInitialDeepLink(call, result)
            }
            "registerForPush" -> {
                registerForPush(result)
            }
            "disablePush" -> {
                disablePush(result)
            }
            "trackEvent" -> {
                trackEvent(call, result)
            }
            "updateUser" -> {
                updateUser(call, result)
            }
            "updateEmail" -> {
                updateEmail(call, result)
            }
            "trackPurchase" -> {
                trackPurchase(call, result)
            }
            "setDeviceAttribute" -> {
                setDeviceAttribute(call, result)
            }
            "removeDeviceAttribute" -> {
                removeDeviceAttribute(call, result)
            }
            "disableDeviceForCurrentUser" -> {
                disableDeviceForCurrentUser(result)
            }
            "disableDeviceForAllUsers" -> {
                disableDeviceForAllUsers(result)
            }
            "showInAppMessage" -> {
                showInAppMessage(call, result)
            }
            "getInAppMessages" -> {
                getInAppMessages(call, result)
            }
            "getInAppInboxMessages" -> {
                getInAppInboxMessages(call, result)
            }
            "getInAppUnreadInboxMessagesCount" -> {
                getInAppUnreadInboxMessagesCount(call, result)
            }
            "getInAppMessage" -> {
                getInAppMessage(call, result)
            }
            "consumeInAppMessage" -> {
                consumeInAppMessage(call, result)
            }
            "readInAppMessage" -> {
                readInAppMessage(call, result)
            }
            "getEmail" -> {
                getEmail(result)
            }
            "getUserId" -> {
                getUserId(result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Passes the intent's data string to the SDK only when it is an Iterable deep link; other
     * links and intents without data are ignored. Returning false leaves the intent unconsumed for
     * other listeners. handleInitialDeepLink also calls this with the launch intent.
     */
    override fun onNewIntent(intent: Intent?): Boolean {
        if (intent?.dataString != null && IterableInternal.isIterableDeeplink(intent.dataString)) {
            IterableApi.handleAppLink(intent.dataString!!)
        }
        return false
    }

    private fun initialize(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            // A null argument map and a missing apiKey both end in an error reply before any SDK
            // call.
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("apiKey")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "apiKey").toError())
            return
        }

        // supported args
        val apiKey = call.argument<String>("apiKey")!!
        // Every config gets debug logging and both handlers, so SDK custom actions and URLs always
        // route through handleAction and handleUrlAction.
        val config = IterableConfig.Builder()
                .setLogLevel(Log.DEBUG)
                .setCustomActionHandler { action, actionContext ->
                    handleAction(action, actionContext)
                }
                .setUrlHandler { uri, actionContext ->
                    handleUrlAction(uri, actionContext)
                }

        // pushIntegrationName
        if (call.hasArgument("pushIntegrationName")) {
            // Optional settings are applied only when their key is present; an absent key leaves
            // the builder's default in place.
            val pushIntegrationName = call.argument<String>("pushIntegrationName")!!
            config.setPushIntegrationName(pushIntegrationName)
        }

        // autoPushRegistration
        if (call.hasArgument("autoPushRegistration")) {
            val autoPushRegistration = call.argument<Boolean>("autoPushRegistration")!!
            config.setAutoPushRegistration(autoPushRegistration)
        }

        // checkForDeferredDeeplink
        if (call.hasArgument("checkForDeferredDeeplink")) {
            val checkForDeferredDeeplink = call.argument<Boolean>("checkForDeferredDeeplink")!!
            config.setCheckForDeferredDeeplink(checkForDeferredDeeplink)
        }

        // inAppDisplayInterval
        if (call.hasArgument("inAppDisplayInterval")) {
            // Any Dart number is accepted here. For example, 30 and 30.5 become the Doubles 30.0
            // and 30.5.
            val inAppDisplayInterval = call.argument<Number>("inAppDisplayInterval")!!
            config.setInAppDisplayInterval(inAppDisplayInterval.toDouble())
        }

        // init native sdk & add listener to iam sdk
        IterableApi.initialize(context!!, apiKey, config.build())
        // Registers this object so onInboxUpdated fires on inbox changes; this happens on every
        // initialize call.
        IterableApi.getInstance().inAppManager.addListener(this)

        // The reply is sent before any stored action is replayed.
        result.success(null)

        // fire onAction if last action exists. Clear last action.
        val lastAction = loadLastAction()
        // A stored action exists only if handleAction or handleUrlAction ran while the channel was
        // null. It is sent once and then removed, so a later initialize does not replay it again.
        if (lastAction != null) {
            channel!!.invokeMethod("onAction", lastAction)
            clearLastAction()
        }
    }

    /**
     * Builds the onAction payload. A missing type, data or userInput becomes an empty string
     * because the map holds non-null values. Returns true when the payload is delivered and false
     * when it is saved instead.
     */
    private fun handleAction(action: IterableAction, actionContext: IterableActionContext): Boolean {
        val map = HashMap<String, Any>()
        map["type"] = action.type ?: ""
        map["data"] = action.data ?: ""
        map["userInput"] = action.userInput ?: ""
        // The source is sent as its enum ordinal: the first constant goes as 0, the second as 1,
        // so Dart must decode it by position.
        map["source"] = actionContext.source.ordinal

        // Only the latest undelivered action survives, because saveLastAction overwrites a single
        // key.
        if (channel == null) {
            saveLastAction(map)
            return false
        }

        channel!!.invokeMethod("onAction", map)
        return true
    }

    /**
     * Same payload shape as handleAction, with type fixed to "openUrl", data set to the URI string
     * and no userInput key.
     */
    private fun handleUrlAction(uri: Uri, actionContext: IterableActionContext): Boolean {
        val map = HashMap<String, Any>()
        map["type"] = "openUrl"
        map["data"] = uri.toString()
        map["source"] = actionContext.source.ordinal

        if (channel == null) {
            saveLastAction(map)
            return false
        }

        // When an activity is attached, its own launching intent is started again from the
        // application context before the action is forwarded to Dart.
        val currentActivity = activity
        if (currentActivity != null) {
            val context = currentActivity.applicationContext
            ContextCompat.startActivity(context, currentActivity.intent, null)
        }
        channel!!.invokeMethod("onAction", map)

        return true
    }

    /**
     * Stores the map as one JSON string under "last_action" in the private preferences file
     * "iterable_actions". apply writes asynchronously, and with no context nothing is stored.
     */
    private fun saveLastAction(map: HashMap<String, Any>) {
        val context = context ?: return
        val sharedPref = context.getSharedPreferences("iterable_actions", Context.MODE_PRIVATE)
        sharedPref.edit().putString("last_action", gson.toJson(map)).apply()
    }

    /**
     * Returns null when there is no context or no stored string; otherwise Gson parses the stored
     * JSON using the StringMapTypeToken type.
     */
    private fun loadLastAction(): HashMap<String, Any>? {
        val context = context ?: return null
        val sharedPref = context.getSharedPreferences("iterable_actions", Context.MODE_PRIVATE)
        return when {
            sharedPref.contains("last_action") && sharedPref.getString("last_action", null) != null ->
                gson.fromJson<HashMap<String, Any>>(sharedPref.getString("last_action", null), StringMapTypeToken().type)
            else -> null
        }
    }

    /**
     * TypeToken subclass that keeps the generic map type available to Gson at runtime, since the
     * type arguments would otherwise be erased.
     */
    class StringMapTypeToken : TypeToken<HashMap<String, String>>()

    /**
     * Removes only the "last_action" key and leaves the rest of the preferences file untouched.
     */
    private fun clearLastAction() {
        val context = context ?: return
        val sharedPref = context.getSharedPreferences("iterable_actions", Context.MODE_PRIVATE)
        sharedPref.edit().remove("last_action").apply()
    }

    /**
     * The context is stored first so that the preferences helpers work as soon as the channel
     * exists. The channel handler is then set to this object, and IterableActivityMonitor's
     * callbacks are unregistered and registered again on each attach.
     */
    private fun registerChannel(context: Context, binaryMessenger: BinaryMessenger) {
        this.context = context

        channel = MethodChannel(binaryMessenger, "com.iterable.flutter")
        channel!!.setMethodCallHandler(this)

        // register lifecycle callbacks
        IterableActivityMonitor.getInstance().unregisterLifecycleCallbacks(context)
        IterableActivityMonitor.getInstance().registerLifecycleCallbacks(context)

        // register listener for push token broadcasts
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.iterable.iterableapi.TOKEN")
        // Registration is made with LocalBroadcastManager, so only broadcasts sent through the
        // same in-app manager reach onReceive.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter)
    }

    /**
     * Replies success as soon as the SDK call returns; no token or error is passed back through
     * this reply.
     */
    private fun registerForPush(result: Result) {
        IterableApi.getInstance().registerForPush()
        result.success(null)
    }

    /**
     * Runs after setEmail and setUserId. It registers for push with the SDK, then fetches the
     * current Firebase token and sends it as onToken only when the task succeeds with a non-null
     * token. Failed fetches produce no message.
     */
    private fun registerFirebaseToken() {
        IterableApi.getInstance().registerForPush()

        FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(task: Task<String>) {
                if (task.isSuccessful && task.result != null) {
                    channel?.invokeMethod("onToken", task.result)
                }
            }
        })
    }

    /**
     * Replies success right after the SDK call; there is no failure path.
     */
    private fun disablePush(result: Result) {
        IterableApi.getInstance().disablePush()
        result.success(null)
    }

    /**
     * Requires both data and event. The data map is converted to a JSONObject, and the reply waits
     * until the SDK calls one of the two handlers.
     */
    private fun trackEvent(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("data")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "data").toError())
            return
        }
        if (!call.hasArgument("event")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "event").toError())
            return
        }

        // supported arguments
        val data = call.argument<Map<String, Any>>("data")!!
        val event = call.argument<String>("event")!!
        // The same Result is passed to both handler objects, and whichever one the SDK invokes
        // answers the Dart future.
        IterableInternal.track(event, JSONObject(data), TrackEventSuccess(result), TrackEventFailure(result))
    }

    /**
     * This and the other success handlers ignore the response JSON and reply with null.
     */
    class TrackEventSuccess(private val result: Result) : SuccessHandler {
        override fun onSuccess(it: JSONObject) {
            result.success(null)
        }
    }

    /**
     * The failure reason becomes an ApiErrorResponse; the JSON body is not forwarded.
     */
    class TrackEventFailure(private val result: Result) : FailureHandler {
        override fun onFailure(reason: String, json: JSONObject?) {
            ResponseSender.sendError(result, ApiErrorResponse(reason).toError())
        }
    }

    private fun trackPurchase(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("purchase")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "purchase").toError())
            return
        }
        if (!call.hasArgument("items")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "items").toError())
            return
        }

        // extract purchase item arguments and compose commerce item objects
        val total = call.argument<Number>("purchase")!!
        val items = call.argument<List<Map<String, Any>>>("items")
        val commerceItems = ArrayList<CommerceItem>()

        // Every item is checked before any SDK call, so a single bad item rejects the whole
        // purchase and nothing is tracked.
        for (item in items!!) {
            if (!item.containsKey("id") || item["id"] !is String) {
                ResponseSender.sendError(result, MissingArgumentResponse(call, "item.id").toError())
                return
            }
            if (!item.containsKey("name") || item["name"] !is String) {
                ResponseSender.sendError(result, MissingArgumentResponse(call, "Argument item.name is missing").toError())
                return
            }
            if (!item.containsKey("price") || item["price"] !is Number) {
                ResponseSender.sendError(result, MissingArgumentResponse(call, "Argument item.price is missing").toError())
                return
            }
            // Quantity must arrive as an Int. The standard Flutter codec sends Dart ints that fit
            // in 32 bits as Int and larger ones as Long, which this check rejects, whereas price
            // accepts any Number.
            if (!item.containsKey("quantity") || item["quantity"] !is Int) {
                ResponseSender.sendError(result, MissingArgumentResponse(call, "Argument item.quantity is missing").toError())
                return
            }
            val id = item["id"] as String
            val name = item["name"] as String
            val price = (item["price"] as Number).toDouble()
            val quantity = item["quantity"] as Int
            commerceItems.add(CommerceItem(id, name, price, quantity))
        }

        // supported arguments
        IterableInternal.trackPurchase(total.toDouble(), commerceItems, null, TrackPurchaseSuccess(result), TrackPurchaseFailure(result))
    }

    /**
     * Success replies null once the purchase call completes.
     */
    class TrackPurchaseSuccess(private val result: Result) : SuccessHandler {
        override fun onSuccess(it: JSONObject) {
            result.success(null)
        }
    }

    /**
     * Purchase failures are reported with the same ApiErrorResponse as trackEvent.
     */
    class TrackPurchaseFailure(private val result: Result) : FailureHandler {
        override fun onFailure(reason: String, json: JSONObject?) {
            ResponseSender.sendError(result, ApiErrorResponse(reason).toError())
        }
    }

    /**
     * The "data" map becomes the JSONObject of user fields sent to the SDK, and the reply is
     * deferred to the handlers.
     */
    private fun updateUser(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("data")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "data").toError())
            return
        }

        // supported arguments
        val data = call.argument<Map<String, Any>>("data")!!
        IterableInternal.updateUser(JSONObject(data), UpdateUserSuccess(result), UpdateUserFailure(result))
    }

    class UpdateUserSuccess(private val result: Result) : SuccessHandler {
        override fun onSuccess(it: JSONObject) {
            result.success(null)
        }
    }

    /**
     * Update failures use UpdateErrorResponse rather than ApiErrorResponse; updateEmail shares
     * this mapping.
     */
    class UpdateUserFailure(private val result: Result) : FailureHandler {
        override fun onFailure(reason: String, json: JSONObject?) {
            ResponseSender.sendError(result, UpdateErrorResponse(reason).toError())
        }
    }

    /**
     * Goes through the public IterableApi instance rather than IterableInternal, and the reply is
     * deferred to the handlers.
     */
    private fun updateEmail(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("email")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "email").toError())
            return
        }

        // supported arguments
        val email = call.argument<String>("email")!!
        IterableApi.getInstance().updateEmail(email, UpdateEmailSuccess(result), UpdateEmailFailure(result))
    }

    class UpdateEmailSuccess(private val result: Result) : SuccessHandler {
        override fun onSuccess(it: JSONObject) {
            result.success(null)
        }
    }

    class UpdateEmailFailure(private val result: Result) : FailureHandler {
        override fun onFailure(reason: String, json: JSONObject?) {
            ResponseSender.sendError(result, UpdateErrorResponse(reason).toError())
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun setDeviceAttribute(call: MethodCall, result: Result) {
        // Answers every call with a not-supported error carrying the method name, without calling
        // the SDK.
        ResponseSender.sendError(result, NotSupportedResponse(call, "setDeviceAttribute").toError())
    }

    @Suppress("UNUSED_PARAMETER")
    private fun removeDeviceAttribute(call: MethodCall, result: Result) {
        // Same fixed not-supported reply as setDeviceAttribute.
        ResponseSender.sendError(result, NotSupportedResponse(call, "removeDeviceAttribute").toError())
    }

    /**
     * Passes false to IterableInternal.disablePush, whereas disableDeviceForAllUsers passes true.
     * Both report failures as a FailureResponse.
     */
    private fun disableDeviceForCurrentUser(result: Result) {
        IterableInternal.disablePush(false, CurrentUserSuccess(result), CurrentUserFailure(result))
    }

    class CurrentUserSuccess(private val result: Result) : SuccessHandler {
        override fun onSuccess(it: JSONObject) {
            result.success(null)
        }
    }

    class CurrentUserFailure(private val result: Result) : FailureHandler {
        override fun onFailure(reason: String, json: JSONObject?) {
            ResponseSender.sendError(result, FailureResponse(reason).toError())
        }
    }

    private fun disableDeviceForAllUsers(result: Result) {
        IterableInternal.disablePush(true, DeviceAllUsersSuccess(result), DeviceAllUsersFailure(result))
    }

    class DeviceAllUsersSuccess(private val result: Result) : SuccessHandler {
        override fun onSuccess(it: JSONObject) {
            result.success(null)
        }
    }

    class DeviceAllUsersFailure(private val result: Result) : FailureHandler {
        override fun onFailure(reason: String, json: JSONObject?) {
            ResponseSender.sendError(result, FailureResponse(reason).toError())
        }
    }

    /**
     * A null bundle replies null. Otherwise each bundle key is copied into a map with its value
     * unchanged, so the channel codec must be able to encode those value types.
     */
    private fun getLastPushPayload(result: Result) {
        val bundle = IterableApi.getInstance().payloadData
        if (bundle == null) {
            result.success(bundle)
            return
        }
        val payload = HashMap<String, Any?>()
        for (key in bundle.keySet()) {
            payload[key] = bundle.get(key)
        }
        result.success(payload)
    }

    /**
     * Replays the activity's launch intent through onNewIntent, so a deep link that started the
     * app is handled once Dart asks for it. Without an activity the call still succeeds, with
     * nothing handled.
     */
    private fun handleInitialDeepLink(call: MethodCall, result: Result) {
        val currentActivity = activity

        // activity is null
        if (currentActivity == null) {
            result.success(null)
            return
        }

        // activity exists. handle its deeplink.
        onNewIntent(currentActivity.intent)
        result.success(null)
    }

    /**
     * The steps run in order: set the email, sync in-app messages, reply, then register the token.
     * Any resulting onToken therefore arrives after the reply.
     */
    private fun setEmail(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("email")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "email").toError())
            return
        }

        val email = call.argument<String>("email")!!
        IterableApi.getInstance().setEmail(email)
        IterableInternal.syncInApp()
        result.success(null)
        registerFirebaseToken()
    }

    /**
     * Same sequence as setEmail, keyed by the "uid" argument.
     */
    private fun setUserId(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("uid")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "uid").toError())
            return
        }

        val userId = call.argument<String>("uid")!!
        IterableApi.getInstance().setUserId(userId)
        IterableInternal.syncInApp()
        result.success(null)
        registerFirebaseToken()
    }

    /**
     * Returns whatever the SDK currently holds, which may be null.
     */
    private fun getEmail(result: Result) {
        result.success(IterableInternal.getEmail())
    }

    private fun getUserId(result: Result) {
        result.success(IterableInternal.getUserId())
    }

    /**
     * Replies null when there is no attribution info; otherwise it sends a map of exactly
     * campaignId, templateId and messageId.
     */
    private fun getAttributionInfo(result: Result) {
        val info = IterableApi.getInstance().attributionInfo
        if (info == null) {
            result.success(null)
            return
        }
        val payload = HashMap<String, Any?>()
        payload["campaignId"] = info.campaignId
        payload["templateId"] = info.templateId
        payload["messageId"] = info.messageId
        result.success(payload)
    }

    /**
     * Converts each message with getInAppMessageJson. An empty manager gives an empty list, and
     * the call argument is not read.
     */
    private fun getInAppMessages(call: MethodCall, result: Result) {
        val payload = ArrayList<HashMap<String, Any>>()

        for (message in IterableApi.getInstance().inAppManager.messages) {
            payload.add(IterableInternal.getInAppMessageJson(message))
        }

        result.success(payload)
    }

    private fun getInAppInboxMessages(call: MethodCall, result: Result) {
        val payload = ArrayList<HashMap<String, Any>>()
        // Same conversion as getInAppMessages, but applied to the inbox subset.
        for (message in IterableApi.getInstance().inAppManager.inboxMessages) {
            payload.add(IterableInternal.getInAppMessageJson(message))
        }

        result.success(payload)
    }

    private fun getInAppUnreadInboxMessagesCount(call: MethodCall, result: Result) {
        // Replies with the manager's unread inbox count as an integer.
        result.success(IterableApi.getInstance().inAppManager.unreadInboxMessagesCount)
    }

    /**
     * An unknown id replies success with null rather than an error.
     */
    private fun showInAppMessage(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("id")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "id").toError())
            return
        }

        val messageId = call.argument<String>("id")!!
        val message = IterableInternal.getMessageById(messageId)
        if (message == null) {
            result.success(null)
            return
        }

        // Consume defaults to false when the key is absent or null, and the message is shown
        // without a click callback.
        IterableApi.getInstance().inAppManager.showMessage(message, call.argument<Boolean>("consume") ?: false, null)
        result.success(null)
    }

    private fun getInAppMessage(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("id")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "id").toError())
            return
        }

        val messageId = call.argument<String>("id")!!
        val message = IterableInternal.getMessageById(messageId)
        if (message == null) {
            result.success(null)
            return
        }

        result.success(IterableInternal.getInAppMessageJson(message))
    }

    /**
     * An unknown id still replies success. A found message is removed from the in-app manager
     * before the reply.
     */
    private fun consumeInAppMessage(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("id")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "id").toError())
            return
        }

        // consume message
        val messageId = call.argument<String>("id")!!
        val message = IterableInternal.getMessageById(messageId)
        if (message == null) {
            result.success(null)
            return
        }

        IterableApi.getInstance().inAppManager.removeMessage(message)
        result.success(null)
    }

    /**
     * An unknown id still replies success. A found message is marked read, and it stays in the
     * manager.
     */
    private fun readInAppMessage(call: MethodCall, result: Result) {
        // validate arguments
        if (call.arguments == null) {
            ResponseSender.sendError(result, MissingArgumentsResponse(call).toError())
            return
        }
        if (!call.hasArgument("id")) {
            ResponseSender.sendError(result, MissingArgumentResponse(call, "id").toError())
            return
        }

        // read message
        val messageId = call.argument<String>("id")!!
        val message = IterableInternal.getMessageById(messageId)
        if (message == null) {
            result.success(null)
            return
        }

        IterableApi.getInstance().inAppManager.setRead(message, true)
        result.success(null)
    }
}
