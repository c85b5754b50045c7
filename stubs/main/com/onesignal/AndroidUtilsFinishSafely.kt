// Stand-in for AndroidUtils.finishSafely (newer OneSignal SDKs), which com.onesignal:OneSignal:5.1.20's
// AndroidUtils object lacks: finishes the activity unless it is already finishing or destroyed.
// An extension in package com.onesignal, so NotificationOpenedActivityHMS (same package) sees it unimported.
package com.onesignal

import android.app.Activity
import com.onesignal.common.AndroidUtils

fun AndroidUtils.finishSafely(activity: Activity) {
    if (!activity.isFinishing && !activity.isDestroyed) activity.finish()
}
