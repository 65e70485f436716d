package app.recorder.sdk.core.util

import android.net.ConnectivityManager
import app.recorder.sdk.core.di.ServiceLocator

object NetworkUtils {
    /** Whether the device has a connection to upload over now. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isMobileAllowed(): Boolean =
        ServiceLocator.context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
