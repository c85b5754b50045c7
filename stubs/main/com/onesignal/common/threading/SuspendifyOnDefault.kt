// Stand-in for OneSignal's suspendifyOnDefault (newer SDKs), which com.onesignal:OneSignal:5.1.20 lacks
// and NotificationOpenedActivityHMS imports: runs a suspending block off the main thread, on
// Dispatchers.Default, and logs (does not rethrow) what it throws, as the SDK's suspendify helpers do.
package com.onesignal.common.threading

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun suspendifyOnDefault(block: suspend () -> Unit) {
    CoroutineScope(Dispatchers.Default).launch {
        try {
            block()
        } catch (e: Throwable) {
            Log.e("OneSignal", "suspendifyOnDefault: block failed", e)
        }
    }
}
