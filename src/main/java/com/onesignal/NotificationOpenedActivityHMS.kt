/*
 * Handles a tap on an HMS notification. Each time the activity is created or gets a new intent, it
 * starts the SDK off the main thread and passes the activity's intent to the HMS open processor.
 * It then finishes itself on the UI thread.
 */
package com.onesignal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.onesignal.common.AndroidUtils
import com.onesignal.common.threading.OneSignalDispatchers
import com.onesignal.common.threading.suspendifyOnDefault
import com.onesignal.core.internal.application.OneSignalInternalActivity
import com.onesignal.notifications.internal.open.INotificationOpenedProcessorHMS

class NotificationOpenedActivityHMS : Activity(), OneSignalInternalActivity {
    private fun processIntent() {
        OneSignalDispatchers.prewarm(this)
        suspendifyOnDefault {
            val context = this@NotificationOpenedActivityHMS
            try {
                // The processor is looked up only when initialization reports success. If it does
                // not, the intent goes unhandled, but the activity still finishes.
                if (OneSignal.initWithContext(context.applicationContext)) {
                    OneSignal.services.getService(INotificationOpenedProcessorHMS::class.java)
                        .handleHMSNotificationOpenIntent(context, context.intent)
                }
            } finally {
                // Because this is a finally block, the activity finishes even if initialization or
                // processing throws. The finish is posted to the UI thread because this code runs
                // on the default dispatcher.
                runOnUiThread {
                    AndroidUtils.finishSafely(context)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        processIntent()
    }

    override fun onNewIntent(intent: Intent) {
        // An open that reaches an existing instance goes through the same process-then-finish path
        // as a new one.
        super.onNewIntent(intent)
        processIntent()
    }
}
