package com.iterable.iterableapi

import org.json.JSONObject

/**
 * The plug-in's bridge into the SDK: it sits in the SDK's package to reach the members the SDK
 * keeps to that package.
 */
object IterableInternal {
    /**
     * A null uri gives false without asking the SDK.
     */
    fun isIterableDeeplink(uri: String?): Boolean = uri != null && IterableApi.isIterableDeeplink(uri)

    fun track(eventName: String, dataFields: JSONObject, successHandler: IterableHelper.SuccessHandler, failureHandler: IterableHelper.FailureHandler) {
        // The handlers pass straight through; the SDK decides when and on which thread they run.
        IterableApi.getInstance().track(eventName, dataFields, successHandler, failureHandler)
    }

    fun trackPurchase(total: Double, items: List<CommerceItem>, dataFields: JSONObject?, successHandler: IterableHelper.SuccessHandler, failureHandler: IterableHelper.FailureHandler) {
        IterableApi.getInstance().trackPurchase(total, items, dataFields, successHandler, failureHandler)
    }

    fun updateUser(dataFields: JSONObject, successHandler: IterableHelper.SuccessHandler, failureHandler: IterableHelper.FailureHandler) {
        IterableApi.getInstance().updateUser(dataFields, successHandler, failureHandler)
    }

    /** Disables this device's push token for the current user, or for every user when [allUsers]. */
    fun disablePush(allUsers: Boolean, successHandler: IterableHelper.SuccessHandler, failureHandler: IterableHelper.FailureHandler) {
        // allUsers goes straight to the SDK's disableToken.
        IterableApi.getInstance().disableToken(allUsers, successHandler, failureHandler)
    }

    fun syncInApp() {
        IterableApi.getInstance().inAppManager.syncInApp()
    }

    fun getEmail(): String? = IterableApi.getInstance().email

    fun getUserId(): String? = IterableApi.getInstance().userId

    /**
     * Null when no in-app message has that id.
     */
    fun getMessageById(messageId: String): IterableInAppMessage? = IterableApi.getInstance().inAppManager.getMessageById(messageId)

    /** The message as the channel carries it to Dart. */
    fun getInAppMessageJson(message: IterableInAppMessage): HashMap<String, Any> = hashMapOf(
        "messageId" to message.messageId,
        "campaignId" to message.campaignId,
        "html" to message.html,
        "saveToInbox" to message.saveToInbox,
        "read" to message.read
    )
}
