/*
 * Tests how AlcarApplication gates OneSignal on a configured push id and recorded consent, using
 * the "alcar_app" preferences keys configured_push and accepted_push. OneSignal starts on
 * acceptPushConsent for a configured id, or in onCreate when both keys already hold the same id.
 * Changing the configured id withdraws consent and opts the subscription out. The external user id
 * reaches OneSignal once it is running. The last test opens a notification through
 * NotificationOpenedActivityHMS and waits for both the click listener and the finish.
 */
package com.telbetor.play

import android.content.Intent
import app.stubs.AndroidKeyStoreStub
import com.onesignal.NotificationOpenedActivityHMS
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.user.internal.PushSubscription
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
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication() as AlcarApplication
    private val id = "11111111-2222-3333-4444-555555555555"

    @Before
    fun keystore() {
        AndroidKeyStoreStub.install()
    }

    @Test
    fun startWithDefaultIdStartsNoOneSignalAndConsentNeedsAnId() {
        // With the default configured id nothing starts, even after an external user id is set.
        assertEquals("00000000-0000-0000-0000-000000000000", app.configuredPushId)
        assertNull(app.oneSignalAppId)
        app.setExternalUserId(7)
        assertNull(app.oneSignalAppId)
        // Without a configured id, acceptPushConsent returns false.
        app.configuredPushId = null
        assertFalse(app.acceptPushConsent())
    }

    @Test
    fun acceptedIdStartsOneSignalLogsInAndAChangeWithdrawsConsent() {
        app.setExternalUserId(7)
        // Configuring an id does not start OneSignal by itself. Acceptance starts it, records
        // accepted_push, gives consent, opts the subscription in and logs in the external id 7 set
        // earlier.
        app.setConfiguredPushId(id)
        assertNull(app.oneSignalAppId)
        assertTrue(app.acceptPushConsent())
        assertEquals(id, app.oneSignalAppId)
        assertEquals(id, app.getSharedPreferences("alcar_app", 0).getString("accepted_push", null))
        assertTrue(OneSignal.consentGiven)
        assertTrue(subscription().model.optedIn)
        assertEquals("7", OneSignal.User.externalId)

        // After -3 and then 7 the stored id is 7, and a later 9 reaches OneSignal as the string
        // "9".
        app.setExternalUserId(-3)
        app.setExternalUserId(7)
        assertEquals(7, app.externalUserId)
        app.setExternalUserId(9)
        assertEquals("9", OneSignal.User.externalId)

        // Configuring a different id withdraws consent and opts the subscription out.
        app.setConfiguredPushId("99999999-0000-0000-0000-000000000000")
        assertFalse(OneSignal.consentGiven)
        assertFalse(subscription().model.optedIn)
    }

    private fun subscription() = OneSignal.User.pushSubscription as PushSubscription

    @Test
    fun restartWithTheAcceptedIdStartsOneSignal() {
        // commit() writes synchronously, so the onCreate call that follows sees both keys.
        app.getSharedPreferences("alcar_app", 0).edit().putString("configured_push", id).putString("accepted_push", id).commit()
        app.onCreate()
        assertEquals(id, app.oneSignalAppId)
        assertTrue(OneSignal.consentGiven)
    }

    @Test
    fun hmsOpenIntentReachesOneSignalAndTheActivityFinishes() {
        app.setConfiguredPushId(id)
        app.acceptPushConsent()
        var opened: String? = null
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) { opened = event.notification.notificationId }
        })
        // The custom extra carries the notification id under i, and the click listener reports it
        // back as hms-1.
        val intent = Intent(app, NotificationOpenedActivityHMS::class.java)
            .putExtra("custom", """{"i":"hms-1","a":{}}""").putExtra("alert", "Nova aula")
        val activity = Robolectric.buildActivity(NotificationOpenedActivityHMS::class.java, intent).create().get()
        // Both conditions are awaited because finishing and the click dispatch can complete after
        // create() returns.
        awaitMain { activity.isFinishing && opened != null }
        assertEquals("hms-1", opened)
    }
}
