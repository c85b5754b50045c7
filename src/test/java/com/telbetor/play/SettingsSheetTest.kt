/*
 * Robolectric tests for the settings bottom sheet of MainActivity. Every test opens the sheet
 * through open(), which sets the account name, runs a MainActivityTask with argument 5 and takes
 * the latest dialog shown. signedInDevice installs the keystore stub, resets StubServer and stores
 * a token that server issued for user 7, so the sheet's preference sync runs against user 7 on
 * that server. The tests cover the account line, the push pill, how switches sync with the server,
 * the biometric switch kept across reopenings, widget pinning, cache clearing and the notification
 * permission request.
 */
package com.telbetor.play

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import app.core.MainActivityTask
import app.core.PreferenceStore
import app.stubs.AndroidKeyStoreStub
import app.stubs.StubServer
import com.telbetor.play.widget.AlcarOnlineWidget
import com.telbetor.play.widget.AlcarStatusWidget
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    /**
     * A getter, so each use reads the application of the current Robolectric environment rather
     * than one captured when the field was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AlcarApplication
    private val server = StubServer.start()
    private lateinit var activity: MainActivity

    @Before
    fun signedInDevice() {
        AndroidKeyStoreStub.install()
        // Clears requests and prefs recorded earlier, so request scans and pref checks see only
        // this test's traffic.
        server.reset()
        // The token is written before the activity is built, so the activity starts as a signed-in
        // device for user 7; apply() updates the in-memory preferences at once.
        PreferenceStore(app).preferences.edit().putString("device_token", server.issueToken(7)).apply()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Pass null for the signed-out header. The cast fails unless the task's most recent dialog is
     * a BottomSheetDialog.
     */
    private fun open(account: String?): BottomSheetDialog {
        activity.accountName = account
        MainActivityTask(activity, 5).run()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * Both helpers throw at the lookup when the id is missing from the sheet, so a layout change
     * fails at the right place.
     */
    private fun BottomSheetDialog.switch(id: Int) = findViewById<MaterialSwitch>(id)!!
    private fun BottomSheetDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun sheetShowsAccountAndSyncsSwitchesWithTheSite() {
        // Two categories are turned off on the server before opening, so the sheet can only show
        // them off by reading the server.
        server.prefs(7)["messages"] = false
        server.prefs(7)["friends"] = false
        val sheet = open("Ana Souza")
        // Catalog is not seeded, so its switch turning on is taken as the sign that the server's
        // prefs were applied on the main thread.
        awaitMain { sheet.switch(R.id.swPrefCatalog).isChecked }
        assertEquals("Conectado como Ana Souza · Sincronizado com o site", sheet.text(R.id.tvSettingsAccount))
        assertEquals("Ativar", sheet.text(R.id.tvPushPill))
        assertFalse(sheet.switch(R.id.swPrefFriends).isChecked)
        assertFalse(sheet.switch(R.id.swPrefMessages).isChecked)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.behavior.state)
        // What the sync set is not sent back to the site.
        assertFalse(server.requests().any { it.startsWith("POST app.example/wp-json/example-app/v1/notification-prefs") })

        // A user change must reach the server, and messages must still read false afterwards, so
        // posting one key does not reset the others.
        sheet.switch(R.id.swPrefCatalog).isChecked = false
        awaitMain { server.prefs(7)["catalog"] == false }
        assertEquals(false, server.prefs(7)["messages"])
    }

    @Test
    fun biometricSwitchIsKeptAndButtonsPinWidgetsAndClearTheCache() {
        var sheet = open(null)
        assertEquals("Orbit Hub · Entre na conta para sincronizar preferências", sheet.text(R.id.tvSettingsAccount))
        // The biometric switch is local and must survive dismissing and reopening the sheet.
        sheet.switch(R.id.swBiometricLock).isChecked = true
        sheet.dismiss()
        sheet = open(null)
        assertTrue(sheet.switch(R.id.swBiometricLock).isChecked)

        val widgets = AppWidgetManager.getInstance(app)
        // With pin support on, each pin click is expected to add exactly one widget id for its
        // provider.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        sheet.findViewById<View>(R.id.btnPinStatusWidget)!!.performClick()
        open(null).findViewById<View>(R.id.btnPinOnlineWidget)!!.performClick()
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(app, AlcarStatusWidget::class.java)).size)
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(app, AlcarOnlineWidget::class.java)).size)

        sheet = open(null)
        // Clearing the cache must reach the activity's WebView and also close the sheet.
        sheet.findViewById<View>(R.id.btnClearCache)!!.performClick()
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertFalse(sheet.isShowing)

        // Without the notification permission the push row asks for it.
        open(null).findViewById<View>(R.id.rowPushNotifications)!!.performClick()
        // No permission was granted in this test, so the activity must have asked for it.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains("android.permission.POST_NOTIFICATIONS"))
    }

    @Test
    fun pushRowAcceptsConsentAndThePillReadsActive() {
        // Granted up front, so the row must configure push instead of asking for the permission.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        app.setConfiguredPushId("11111111-2222-3333-4444-555555555555")
        open(null).findViewById<View>(R.id.rowPushNotifications)!!.performClick()
        // The configured id must become the app id used for push.
        assertEquals(app.configuredPushId, app.oneSignalAppId)
        // A newly opened sheet must read the enabled state, so the pill text changes.
        assertEquals("Ativadas", open(null).text(R.id.tvPushPill))
    }
}
