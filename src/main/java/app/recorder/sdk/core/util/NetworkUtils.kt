package app.recorder.sdk.core.util

import android.net.ConnectivityManager
import app.recorder.sdk.core.di.ServiceLocator

object NetworkUtils {
    /** Whether an upload now stays off mobile data: the device is connected over a network other than the mobile one. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isMobileAllowed(): Boolean =
        ServiceLocator.context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
            ?.let { it.isConnected && it.type != ConnectivityManager.TYPE_MOBILE } == true
}
