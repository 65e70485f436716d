/*
 * Engine implements BinaryMessenger, so IterablePlugin registers its handler on it and sends its
 * Dart-bound calls to it. Reply implements MethodChannel.Result to capture one answer. run() walks
 * through a typical session with printing switched on. Engine.attach must come first, because call
 * relies on the handler the plug-in sets while attaching.
 */
package example

import android.app.Activity
import android.os.Looper
import app.iterable.flutter.IterablePlugin
import com.iterable.iterableapi.IterableApi
import com.iterable.iterableapi.IterableInAppMessage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter engine's part for the plug-in: attaches it, sends calls and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class PluginExample {

    /** The engine's messenger: it holds the plug-in's handler and keeps what the plug-in invokes. */
    class Engine(private val print: Boolean = false) : BinaryMessenger {
        /**
         * Only the last handler set is kept and the channel name is ignored; a null clears it,
         * after which call fails on the !! below.
         */
        var handler: MethodChannel.MethodCallHandler? = null
        /**
         * Every call the plug-in sends toward Dart, in order. It is never cleared, so tests filter
         * it by method.
         */
        val invoked = ArrayList<MethodCall>()

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            this.handler = handler
        }

        override fun send(channel: String, call: MethodCall) {
            invoked.add(call)
            if (print) println("  <- ${call.method}(${call.arguments})")
        }

        /** Sends one call over the channel, lets the main looper run, and returns the answer. */
        fun call(method: String, arguments: Any? = null): Reply {
            if (print) println("-> $method($arguments)")
            val reply = Reply()
            // Runs the plug-in's handler on the calling thread. If no plug-in is attached, handler
            // is null and this throws.
            handler!!.onMethodCall(MethodCall(method, arguments), reply)
            // Robolectric holds main-thread tasks until the looper is idled. Running them here
            // lets answers and Dart calls posted there land before the reply is returned.
            shadowOf(Looper.getMainLooper()).idle()
            if (print) println("   = $reply")
            return reply
        }

        /** Attaches [plugin] to this engine and to [activity], as the engine does at start. */
        fun attach(plugin: IterablePlugin, activity: Activity): ActivityPluginBinding {
            // Engine attach first, then activity; the binding is returned so a caller can deliver
            // new intents through it.
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this))
            return ActivityPluginBinding(activity).also { plugin.onAttachedToActivity(it) }
        }
    }

    /**
     * Records one answer; error and notImplemented leave value untouched.
     */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result }
        /**
         * errorDetails is dropped; the code and message are kept as one string.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = "$errorCode: $errorMessage" }
        override fun notImplemented() { notImplemented = true }
        /**
         * An error wins, then notImplemented, else success with the value. For example,
         * success(null) gives the string "success null" that the tests compare against.
         */
        override fun toString() = error?.let { "error $it" } ?: if (notImplemented) "notImplemented" else "success $value"
    }

    @Test
    fun run() {
        val engine = Engine(print = true)
        engine.attach(IterablePlugin(), Robolectric.buildActivity(Activity::class.java).setup().get())
        engine.call("initialize", mapOf("apiKey" to "example-key", "pushIntegrationName" to "example-push", "inAppDisplayInterval" to 15))
        // Two messages held on the SDK's server side, the first built with true. They reach the
        // in-app manager once setEmail supplies a user.
        IterableApi.getInstance().inAppManager.serverMessages.addAll(listOf(
            IterableInAppMessage("welcome", 1, "<p>Welcome</p>", true),
            IterableInAppMessage("sale", 2, "<p>Sale</p>", false)))
        engine.call("setEmail", mapOf("email" to "user@example.com"))
        engine.call("trackEvent", mapOf("event" to "opened", "data" to mapOf("screen" to "home")))
        val shoes = mapOf("id" to "shoe-1", "name" to "Shoes", "price" to 49.5, "quantity" to 1)
        val socks = mapOf("id" to "sock-2", "name" to "Socks", "price" to 5, "quantity" to 3)
        // The total is 64.5: 49.5 for one pair of shoes plus 5 × 3 for the socks.
        engine.call("trackPurchase", mapOf("purchase" to 64.5, "items" to listOf(shoes, socks)))
        // The item lacks price, so this purchase is answered with a MissingArgument error and
        // nothing is sent.
        engine.call("trackPurchase", mapOf("purchase" to 49.5, "items" to listOf(shoes - "price")))
        engine.call("getInAppMessages")
        println("SDK would send: ${IterableApi.getInstance().sent}")
    }
}
