// Stand-in for OneSignal's OneSignalDispatchers (newer SDKs), which com.onesignal:OneSignal:5.1.20 lacks
// and NotificationOpenedActivityHMS imports. prewarm starts the Default dispatcher's worker thread once,
// so the first background launch does not wait for it.
package com.onesignal.common.threading

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object OneSignalDispatchers {
    private val warmed = AtomicBoolean(false)

    @Suppress("UNUSED_PARAMETER")
    fun prewarm(context: Context) {
        if (warmed.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.Default).launch { }
        }
    }
}
