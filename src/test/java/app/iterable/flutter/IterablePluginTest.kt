/*
 * Drives IterablePlugin through the test Engine under Robolectric. For each call it checks the
 * plug-in's answer, what the plug-in invokes back toward Dart (engine.invoked), and what the
 * IterableApi instance records: its config, its in-app manager and its sent requests. Before each
 * test a fresh activity is attached and initialize is called with an apiKey, so every test starts
 * with the plug-in bound and configured. Answers are captured by Reply, whose toString gives the
 * "success …" and "error code: message" strings compared here. Tests that need a user call
 * setEmail first; without one, SDK calls are expected to fail with their error codes and send
 * nothing.
 */
package app.iterable.flutter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import com.iterable.iterableapi.IterableApi
import com.iterable.iterableapi.IterableInAppMessage
import example.PluginExample.Engine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IterablePluginTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own plug-in and engine,
     * while the SDK is reached through api.
     */
    private val plugin = IterablePlugin()
    /**
     * A var so the replay test can swap in a second engine and attach the same plug-in to it.
     */
    private var engine = Engine()
    /**
     * A getter, so each use calls getInstance again rather than keeping one reference.
     */
    private val api get() = IterableApi.getInstance()
    /**
     * A purchase item with every field trackPurchase checks. The purchase test derives bad items
     * from it by removing or retyping one field at a time: quantity is an Int here, and the same
     * value as a Long is rejected.
     */
    private val item = mapOf("id" to "i1", "name" to "Item", "price" to 2.5, "quantity" to 2)

    @Before
    fun attach() {
        attach(Intent())
    }

    /**
     * Builds and starts an activity carrying intent, attaches the plug-in to the engine and to
     * that activity, then initializes with a key. The ActivityPluginBinding is returned so a test
     * can feed further intents through it.
     */
    private fun attach(intent: Intent) = engine.attach(plugin, Robolectric.buildActivity(Activity::class.java, intent).setup().get())
        .also { engine.call("initialize", mapOf("apiKey" to "key")) }

    /**
     * Arguments of each call the plug-in made toward Dart under this method name, in call order.
     */
    private fun invoked(method: String) = engine.invoked.filter { it.method == method }.map { it.arguments }

    /**
     * Requests the SDK recorded for one API path, as JSON objects, in the order they were sent.
     */
    private fun sent(path: String) = api.sent.filter { it.getString("path") == path }

    /**
     * Opens a push whose itbl payload carries campaign 7, template 8, message m9 and a default
     * action of the given type with data d. These values come back in the onAction, payload and
     * attribution checks.
     */
    private fun openPush(action: String) = api.openPush(Bundle().apply {
        putString("itbl", """{"campaignId":7,"templateId":8,"messageId":"m9","defaultAction":{"type":"$action","data":"d"}}""")
    })

    @Test
    fun initializeAppliesOptions() {
        // A second initialize with every option replaces the key from the @Before call;
        // inAppDisplayInterval is passed as the Int 15 and read back from the config as 15.0.
        engine.call("initialize", mapOf("apiKey" to "key2", "pushIntegrationName" to "push", "autoPushRegistration" to false,
            "checkForDeferredDeeplink" to true, "inAppDisplayInterval" to 15))
        assertEquals("key2", api.apiKey)
        assertEquals("push", api.config.pushIntegrationName)
        assertFalse(api.config.autoPushRegistration)
        assertTrue(api.config.checkForDeferredDeeplink)
        assertEquals(15.0, api.config.inAppDisplayInterval, 0.0)
    }

    @Test
    fun setEmailAndUserIdSyncInAppAndRegisterTheToken() {
        // The message is placed on the server side before any user exists; it appears in the
        // manager's messages only after setEmail, as checked below.
        api.inAppManager.serverMessages.add(IterableInAppMessage("m1", 1, "<p/>", false))
        assertEquals("success null", engine.call("setEmail", mapOf("email" to "a@b.c")).toString())
        assertEquals("a@b.c", engine.call("getEmail").value)
        assertEquals(1, api.inAppManager.messages.size)
        // Token from the test's FirebaseMessaging. setEmail is expected to store it as the device
        // token and to pass it to Dart twice through onToken.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, api.deviceToken)
        assertEquals(listOf(token, token), invoked("onToken"))
        engine.call("setUserId", mapOf("uid" to "u1"))
        assertEquals("u1", engine.call("getUserId").value)
        // Setting a user id replaces the email, so getEmail now answers null.
        assertNull(engine.call("getEmail").value)
    }

    @Test
    fun tokenBroadcastReachesDartOnlyWhileAttached() {
        val broadcast = Intent("com.iterable.iterableapi.TOKEN").putExtra("token", "t1")
        // sendBroadcastSync delivers at once, so the first broadcast is handled while attached and
        // the second after detaching; only the t1 from the first is expected in onToken.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(broadcast)
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine))
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(broadcast)
        assertEquals(listOf("t1"), invoked("onToken"))
    }

    @Test
    fun sdkCallsFailWithTheirErrorCodesWhenNoUserIsSet() {
        // No setEmail here. trackEvent and trackPurchase fail as ApiError, updateUser and
        // updateEmail as UpdateError, and disableDeviceForCurrentUser as Failure because no token
        // was registered.
        assertEquals("error ApiError: No user set: call setEmail or setUserId first", engine.call("trackEvent", mapOf("event" to "e", "data" to mapOf<String, Any>())).toString())
        assertTrue(engine.call("trackPurchase", mapOf("purchase" to 5, "items" to listOf(item))).error!!.startsWith("ApiError"))
        assertTrue(engine.call("updateUser", mapOf("data" to mapOf("a" to 1))).error!!.startsWith("UpdateError"))
        assertTrue(engine.call("updateEmail", mapOf("email" to "n@b.c")).error!!.startsWith("UpdateError"))
        assertEquals("error Failure: No device token registered", engine.call("disableDeviceForCurrentUser").toString())
        // None of the failed calls may have reached the request log.
        assertTrue(api.sent.isEmpty())
    }

    @Test
    fun trackingAndUserCallsAreSentForTheUser() {
        engine.call("setEmail", mapOf("email" to "a@b.c"))
        assertEquals("success null", engine.call("trackEvent", mapOf("event" to "opened", "data" to mapOf("screen" to "home"))).toString())
        // single() also proves that exactly one track request went out.
        assertEquals("home", sent("events/track").single().getJSONObject("dataFields").getString("screen"))
        assertEquals("success null", engine.call("updateUser", mapOf("data" to mapOf("plan" to "gold"))).toString())
        assertEquals("gold", sent("users/update").single().getJSONObject("dataFields").getString("plan"))
        assertEquals("success null", engine.call("updateEmail", mapOf("email" to "n@b.c")).toString())
        // updateEmail changes the stored email that getEmail reports.
        assertEquals("n@b.c", engine.call("getEmail").value)
    }

    @Test
    fun trackPurchaseChecksEveryItem() {
        engine.call("setEmail", mapOf("email" to "a@b.c"))
        // Two items, the second with price 5. The total is sent as 10.0, and the second item keeps
        // its own price.
        assertEquals("success null", engine.call("trackPurchase", mapOf("purchase" to 10, "items" to listOf(item, item + ("price" to 5)))).toString())
        val purchase = sent("commerce/trackPurchase").single()
        assertEquals(10.0, purchase.getDouble("total"), 0.0)
        assertEquals(5.0, purchase.getJSONArray("items").getJSONObject(1).getDouble("price"), 0.0)
        // Each bad item lacks or mistypes one field: no id, a name that is an Int, no price, a
        // quantity that is a Long. Each is sent after a good item, so the check has to cover every
        // item and not only the first.
        val bad = listOf(item - "id", item + ("name" to 1), item - "price", item + ("quantity" to 2L))
        val errors = bad.map { engine.call("trackPurchase", mapOf("purchase" to 1, "items" to listOf(item, it))).error }
        assertEquals(listOf("MissingArgument: item.id", "MissingArgument: Argument item.name is missing",
            "MissingArgument: Argument item.price is missing", "MissingArgument: Argument item.quantity is missing"), errors)
        // Only the first, valid purchase was sent; none of the four rejected calls added a
        // request.
        assertEquals(1, sent("commerce/trackPurchase").size)
    }

    @Test
    fun pushIsRegisteredAndDisabled() {
        engine.call("setEmail", mapOf("email" to "a@b.c"))
        engine.call("disablePush")
        assertFalse(api.pushEnabled)
        engine.call("registerForPush")
        assertTrue(api.pushEnabled)
        assertEquals("success null", engine.call("disableDeviceForCurrentUser").toString())
        assertEquals("success null", engine.call("disableDeviceForAllUsers").toString())
        // Three disableDevice requests in order: from disablePush and from
        // disableDeviceForCurrentUser with allUsers false, then from disableDeviceForAllUsers with
        // true.
        assertEquals(listOf(false, false, true), sent("users/disableDevice").map { it.getBoolean("allUsers") })
    }

    @Test
    fun openedPushGivesPayloadAttributionAndAction() {
        // Before any push is opened, both getters answer null.
        assertNull(engine.call("getLastPushPayload").value)
        assertNull(engine.call("getAttributionInfo").value)
        openPush("buy")
        // Opening the push while attached gives one onAction with the default action, an empty
        // userInput and source 0.
        assertEquals(mapOf("type" to "buy", "data" to "d", "userInput" to "", "source" to 0), invoked("onAction").single())
        // The last payload comes back as a map whose itbl entry still holds the raw JSON.
        assertTrue((engine.call("getLastPushPayload").value as Map<*, *>)["itbl"].toString().contains("\"m9\""))
        assertEquals(mapOf("campaignId" to 7, "templateId" to 8, "messageId" to "m9"), engine.call("getAttributionInfo").value)
    }

    @Test
    fun actionWhileDetachedIsReplayedOnceOnInitialize() {
        // Detached first, so the push opened next has no engine to reach and nothing is invoked.
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine))
        openPush("buy")
        assertTrue(engine.invoked.isEmpty())
        engine = Engine()
        // attach already calls initialize once. The extra call below checks that the held action
        // is delivered a single time, not once per initialize.
        attach(Intent())
        engine.call("initialize", mapOf("apiKey" to "key"))
        assertEquals(listOf(mapOf("type" to "buy", "data" to "d", "userInput" to "", "source" to "0")), invoked("onAction"))
    }

    @Test
    fun sdkAppLinksBecomeOpenUrlActions() {
        val link = "https://links.example.com/a/123"
        // Launched with the SDK link in the intent; handleInitialDeepLink then reports it.
        val binding = attach(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        engine.call("handleInitialDeepLink")
        // onNewIntent answers false for both links. Exactly three openUrl actions carrying the SDK
        // link are expected: from the launch intent, from the repeated link and from the direct
        // handleAppLink call after detaching from the activity. The other URL adds none.
        assertFalse(binding.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/other"))))
        assertFalse(binding.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        plugin.onDetachedFromActivity()
        IterableApi.handleAppLink(link)
        val action = mapOf("type" to "openUrl", "data" to link, "source" to 1)
        assertEquals(listOf(action, action, action), invoked("onAction"))
    }

    @Test
    fun inAppMessagesAreListedShownReadAndConsumed() {
        // Only m1, built with true, is expected in the inbox, so the unread count starts at 1.
        api.inAppManager.serverMessages.addAll(listOf(IterableInAppMessage("m1", 1, "<p/>", true), IterableInAppMessage("m2", 2, "<p/>", false)))
        engine.call("setEmail", mapOf("email" to "a@b.c"))
        assertEquals(2, (engine.call("getInAppMessages").value as List<*>).size)
        assertEquals(listOf("m1"), (engine.call("getInAppInboxMessages").value as List<*>).map { (it as Map<*, *>)["messageId"] })
        assertEquals(1, engine.call("getInAppUnreadInboxMessagesCount").value)
        // The count is taken after setup, so only changes made by the four calls below are
        // measured.
        val changes = invoked("onInboxChanged").size
        engine.call("readInAppMessage", mapOf("id" to "m1"))
        assertEquals(0, engine.call("getInAppUnreadInboxMessagesCount").value)
        assertEquals(true, (engine.call("getInAppMessage", mapOf("id" to "m1")).value as Map<*, *>)["read"])
        // An unknown id is answered with success and a null value, not with an error.
        assertEquals("success null", engine.call("getInAppMessage", mapOf("id" to "none")).toString())
        engine.call("showInAppMessage", mapOf("id" to "m2"))
        // Showing without consume leaves both messages stored.
        assertEquals(2, api.inAppManager.messages.size)
        engine.call("showInAppMessage", mapOf("id" to "m2", "consume" to true))
        engine.call("consumeInAppMessage", mapOf("id" to "m1"))
        assertTrue(api.inAppManager.messages.isEmpty())
        // Of the four calls, the read, the consuming show and the consume change the stored
        // messages; each is expected to send one onInboxChanged, three in all.
        assertEquals(changes + 3, invoked("onInboxChanged").size)
    }

    @Test
    fun badCallsAreAnsweredWithErrors() {
        // With no arguments at all the answer is MissingArguments; with a map that lacks a key,
        // MissingArgument names that key.
        assertEquals("error MissingArguments: Arguments are missing", engine.call("trackEvent").toString())
        assertEquals("error MissingArgument: apiKey", engine.call("initialize", mapOf<String, Any>()).toString())
        assertEquals("error MissingArgument: items", engine.call("trackPurchase", mapOf("purchase" to 1)).toString())
        // Device attribute calls are answered NotSupported whatever their arguments, while an
        // unknown method gets notImplemented.
        assertEquals("error NotSupported: setDeviceAttribute is not supported", engine.call("setDeviceAttribute", mapOf("key" to "k")).toString())
        assertEquals("error NotSupported: removeDeviceAttribute is not supported", engine.call("removeDeviceAttribute").toString())
        assertTrue(engine.call("unknown").notImplemented)
    }
}
