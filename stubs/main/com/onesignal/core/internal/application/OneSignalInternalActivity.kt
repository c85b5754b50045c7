// Stand-in for OneSignal's OneSignalInternalActivity (newer SDKs), which com.onesignal:OneSignal:5.1.20
// lacks: the marker interface the SDK's own activities (here NotificationOpenedActivityHMS) implement.
package com.onesignal.core.internal.application

interface OneSignalInternalActivity
