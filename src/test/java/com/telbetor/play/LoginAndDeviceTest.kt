/*
 * Drives the login hand-off, device-token registration and revocation, and app-config loading
 * against a StubServer. Each test begins with a reset server, an empty cookie jar and a freshly
 * set-up activity. handOff saves credentials through saveLoginInformation, starts startGoogleLogin
 * and waits on the main thread until exchangeInProgress is false. The tests then read the outcome
 * from the CookieManager singleton, the snackbar, the preference store and what the stub recorded.
 */
package com.telbetor.play

import android.view.View
import android.webkit.CookieManager
import app.core.AppConfigLoader
import app.core.DeviceTokenRegistrar
import app.core.DeviceTokenRevoker
import app.core.PreferenceStore
import app.core.saveLoginInformation
import app.stubs.AndroidKeyStoreStub
import app.stubs.StubServer
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginAndDeviceTest {
    private val app get() = RuntimeEnvironment.getApplication() as AlcarApplication
    /**
     * JUnit builds a new class instance for each test, so start() resets the server as well;
     * toggles such as offline or maintenance must not carry over between tests.
     */
    private val server = StubServer.start()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The stub, the server and the cookie jar are all reset before setup() runs the activity's
        // lifecycle, so it starts from a blank state.
        AndroidKeyStoreStub.install()
        server.reset()
        CookieManager.getInstance().removeAllCookies(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns only once the exchange has ended, so callers can assert on the result right away.
     */
    private fun handOff(username: String, password: String) {
        runBlocking { activity.saveLoginInformation(username, password) }
        activity.startGoogleLogin()
        // A quick answer can end the exchange before startGoogleLogin returns.
        awaitMain { !activity.exchangeInProgress }
    }

    @Test
    fun savedWebLoginSetsSessionCookiesAndOpensThePortal() {
        handOff("ana", "senha-ana-1")
        val cookies = CookieManager.getInstance().getCookie("https://portal.example")
        assertTrue(cookies, cookies.contains(StubServer.LOGGED_IN_COOKIE))
        assertTrue(activity.google.state.all.isEmpty())
        assertTrue(activity.loaded)
        assertEquals("https://portal.example/", shadowOf(activity.webView).lastLoadedUrl)
        // The stub records the submitted form, which shows that the password saved beforehand is
        // the one sent.
        assertEquals("senha-ana-1", server.lastLoginForm()["password"])
    }

    @Test
    fun refusedLoginsShowTheirMessage() {
        // Each refusal maps to its own text: a wrong password gives login_failed, an offline
        // server gives the network error, and a web-only account gives login_web_account;
        // maintenance shows the network-error text as well.
        handOff("ana", "errada")
        assertEquals(activity.getString(R.string.login_failed), snackbarText(activity))
        // Progress is hidden again after a refusal.
        assertEquals(View.GONE, activity.progress.visibility)

        server.setOffline(true)
        handOff("bruno", "senha-bruno-2")
        assertEquals(activity.getString(R.string.login_network_error), snackbarText(activity))

        server.setOffline(false)
        server.setWebOnly("ana", true)
        handOff("ana", "senha-ana-1")
        assertEquals(activity.getString(R.string.login_web_account), snackbarText(activity))

        server.setMaintenance(true)
        handOff("bruno", "senha-bruno-2")
        assertEquals(activity.getString(R.string.login_network_error), snackbarText(activity))
        // None of the refused hand-offs leaves a portal cookie; CookieManager answers null when
        // nothing is stored for the URL.
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"))
    }

    @Test
    fun deviceTokenIsRegisteredOnceWithTheLoginCookieAndRevoked() {
        val store = PreferenceStore(app)
        runBlocking {
            // Registration needs a login cookie: with null it returns false, and a server refusal
            // also gives false.
            assertFalse(DeviceTokenRegistrar(null, app, "UA").register())
            server.setRefuseTokens(true)
            assertFalse(DeviceTokenRegistrar(server.loginCookie("ana"), app, "UA").register())
            server.setRefuseTokens(false)
            assertTrue(DeviceTokenRegistrar(server.loginCookie("ana"), app, "UA").register())
            // A second successful registration for another account keeps the stored token. The
            // server has issued exactly one token with the aa1_ prefix, and it equals the stored
            // one.
            assertTrue(DeviceTokenRegistrar(server.loginCookie("bruno"), app, "UA").register())
        }
        val token = store.deviceToken
        assertTrue(token.startsWith("aa1_"))
        assertEquals(listOf(token), server.issuedTokens().filter { it.startsWith("aa1_") })
        assertEquals(7, store.preferences.getInt("device_uid", 0))

        // Revoking clears the stored token and marks that same token revoked on the server.
        runBlocking { DeviceTokenRevoker(app).revoke() }
        assertNull(store.deviceToken)
        assertTrue(server.isRevoked(token))
    }

    @Test
    fun appConfigIsStoredAndApplied() {
        // With the stub reporting builds 20 and 10, the loader sets the update_available state on
        // both pendingUpdate and appState and shows the update's message.
        server.setBuilds(20, 10)
        runBlocking { AppConfigLoader(activity).load() }
        assertEquals("update_available", activity.pendingUpdate!!.state)
        assertEquals("update_available", activity.appState.value)
        assertEquals(activity.pendingUpdate!!.message, snackbarText(activity))
    }
}
