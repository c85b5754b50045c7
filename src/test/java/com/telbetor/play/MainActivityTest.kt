/*
 * Exercises MainActivity's WebView shell under Robolectric: link routing, page-load UI, the file
 * chooser, pop-ups, full-screen video, permissions, downloads, the JavaScript bridge and device
 * revocation. The helpers set up the activity from an intent, fetch the bridge registered as
 * AlcarApp and fake main-frame requests for shouldOverrideUrlLoading. The tests call the clients'
 * callbacks directly and read the results from Robolectric shadows: last loaded URL, started
 * activities, requested permissions and snackbar text. Where the activity posts work, the main
 * looper is idled first.
 */
package com.telbetor.play

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import app.core.AppWebViewClient
import app.core.MainActivityTask
import app.core.MainChromeClient
import app.core.VaultEntry
import app.core.VaultStore
import app.stubs.AndroidKeyStoreStub
import com.telbetor.play.vault.OfflineDownloadsActivity
import com.telbetor.play.vault.VaultDownloadService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as AlcarApplication

    @Before
    fun keystore() {
        AndroidKeyStoreStub.install()
    }

    /**
     * setup() drives create, start, resume and visible, so the WebView and its clients exist
     * before any test reads them.
     */
    private fun controller(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity = controller(intent).get()

    /**
     * The cast succeeds only if a MainActivity.Bridge is registered under AlcarApp; a missing
     * interface gives null and the cast throws.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("AlcarApp") as MainActivity.Bridge

    /**
     * Every request looks like a tapped main-frame GET, so two calls differ only in their URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensTargetAppUrlAndKeepsOnlyAppLinksInside() {
        val controller = controller(Intent(app, MainActivity::class.java).putExtra("alcar_target_url", "https://appsite.example/curso/1"))
        val activity = controller.get()
        val web = shadowOf(activity.webView)
        assertEquals("https://appsite.example/curso/1", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("AlcarApp"))

        val client = web.webViewClient as AppWebViewClient
        // A subdomain of the target's host stays in the WebView (false). A foreign host is handed
        // to an ACTION_VIEW intent (true), which becomes the next started activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://premium.appsite.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://elsewhere.example/page", opened.dataString)

        // The portal's own pages stay in the app; a target that is not https leaves the page as it is.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://portal.example/minha-conta/")))
        // Later targets reach the running activity through newIntent rather than a fresh launch;
        // the https target on a third host loads in place.
        controller.newIntent(Intent().putExtra("alcar_target_url", "javascript:alert(1)"))
        assertEquals("https://appsite.example/curso/1", web.lastLoadedUrl)
        controller.newIntent(Intent().putExtra("alcar_target_url", "https://vaultplay.example/meus-downloads/"))
        assertEquals("https://vaultplay.example/meus-downloads/", web.lastLoadedUrl)
    }

    @Test
    fun pageLoadShowsProgressThenHidesOverlayAndPushesVaultMap() {
        // A completed vault entry is stored before launch so that the map pushed after load has an
        // entry to carry.
        VaultStore.addVault(app, entry("v1", "completed"))
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // Starting a login-path page turns progress on and sets the window flag checked below;
        // finishing a page then hides the launch overlay.
        client.onPageStarted(activity.webView, "https://appsite.example/wp-login.php", null)
        assertEquals(View.VISIBLE, activity.progress.visibility)
        assertTrue(activity.window.attributes.flags and 8192 != 0)
        client.onPageFinished(activity.webView, "https://appsite.example/")
        assertEquals(View.GONE, activity.launchOverlay.visibility)
        // The vault map arrives through evaluated JavaScript, keyed by course id and vault id:
        // entry v1 with course c1 gives "c1:v1", and its status goes with it.
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("\"c1:v1\"") && js.contains("completed"))
    }

    @Test
    fun fileChooserAnswersOnceWithPickedUrisOrNull() {
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient as MainChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        // Multiple mode and two accept types are passed; only the answer path is checked, not the
        // chooser intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(".pdf", "image/png")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome.onShowFileChooser(activity.webView, ValueCallback { answers.add(it) }, params))
        // The chooser is started for result, and receiveResult routes the reply back through the
        // activity's result handling.
        val started = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A single data URI without ClipData yields a one-element array, delivered exactly once.
        assertArrayEquals(arrayOf(picked), answers.single())

        // A cancelled pick answers null as a second, separate call, and afterwards
        // filePathCallback is null, so no callback stays pending.
        chrome.onShowFileChooser(activity.webView, ValueCallback { answers.add(it) }, params)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        assertNull(answers[1])
        assertNull(activity.filePathCallback)
    }

    @Test
    fun popUpFullScreenVideoAndCameraRequest() {
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient as MainChromeClient

        val transport = activity.webView.WebViewTransport()
        // The Message's obj is a WebViewTransport; the client must place its new WebView there,
        // which the test reads back as transport.webView.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        // The hidden pop-up hands its page on: payment pages to the main WebView, others outside.
        val popUp = shadowOf(transport.webView).webViewClient as AppWebViewClient
        assertTrue(popUp.shouldOverrideUrlLoading(transport.webView, request("https://www.mercadopago.com.br/checkout")))
        assertEquals("https://www.mercadopago.com.br/checkout", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(popUp.shouldOverrideUrlLoading(transport.webView, request("https://elsewhere.example/x")))
        assertEquals("https://elsewhere.example/x", shadowOf(activity).nextStartedActivity.dataString)
        // The main view starts a login page first, so the flag is set. The pop-up then starts an
        // ordinary portal page, and the flag must still be set afterwards.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://portal.example/wp-login.php", null)
        popUp.onPageStarted(transport.webView, "https://portal.example/termos", null)
        assertTrue(activity.window.attributes.flags and 8192 != 0)

        // Counts CustomViewCallback calls; onHideCustomView must make exactly one.
        var hidden = 0
        val video = FrameLayout(activity)
        // Entering full screen shows the container, hides the shell and forces sensor landscape.
        // Leaving swaps the views back and returns orientation to unspecified.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertEquals(View.VISIBLE, activity.fullscreenContainer.visibility)
        assertEquals(View.GONE, activity.mainShell.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        chrome.onHideCustomView()
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, activity.mainShell.visibility)
        assertEquals(View.GONE, activity.fullscreenContainer.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        // Asked once the start-up request is answered; a cancelled (empty) answer denies.
        shadowOf(Looper.getMainLooper()).idle()
        // Each pending request is an activity started for result; cancelling delivers
        // RESULT_CANCELED with no data.
        val cancelLastRequest = { shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) } }
        cancelLastRequest()
        val answers = mutableListOf<String>()
        val camera = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://portal.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("granted ${resources.single()}") }
            override fun deny() { answers.add("denied") }
        }
        chrome.onPermissionRequest(camera)
        // The first camera request is answered by a cancel, which denies it.
        cancelLastRequest()
        // The second request asks for the CAMERA runtime permission. Granting it in the shadow app
        // and reporting 0 (PERMISSION_GRANTED) grants the WebView's video resource.
        chrome.onPermissionRequest(camera)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        // The order of the answers shows that the denial came before the grant.
        assertEquals(listOf("denied", "granted ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}"), answers)
    }

    @Test
    fun downloadsDataUrlsAndQueuesHttpsWithSession() {
        val activity = launch()
        val downloads = shadowOf(activity.webView).downloadListener
        // A data: URL is decoded and saved on the device rather than queued; the save finishes
        // later, so the test polls until the saved message shows.
        downloads.onDownloadStart("data:text/plain;base64,b2zDoQ==", "UA", "attachment; filename=nota.txt", "text/plain", 4)
        awaitMain({ snackbarText(activity) }) { snackbarText(activity) == activity.getString(R.string.download_saved) }

        // A cookie for the host is set first, so the queued request must carry it as its Cookie
        // header, alongside the user agent passed to onDownloadStart.
        android.webkit.CookieManager.getInstance().setCookie("https://appsite.example", "sid=42")
        downloads.onDownloadStart("https://appsite.example/files/aula.pdf", "AlcarUA/1", null, "application/pdf", 10)
        assertEquals(activity.getString(R.string.download_started), snackbarText(activity))
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The shadow's private static queueCounter is read by reflection and used as the id of the
        // request just queued.
        val lastId = ShadowDownloadManager::class.java.getDeclaredField("queueCounter").apply { isAccessible = true }.getLong(null)
        val queued = shadowOf(manager.getRequest(lastId))
        // The headers arrive as pairs; associate keeps the last value if a name repeats.
        val headers = queued.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=42", headers["Cookie"])
        assertEquals("AlcarUA/1", headers["User-Agent"])

        // A payload that is not base64 is percent-decoded only: '+' stays '+'.
        downloads.onDownloadStart("data:text/plain,2+2%3D4", "UA", "attachment; filename=conta.txt", "text/plain", 5)
        // Looks up the MediaStore Downloads row named conta.txt and reads its text; it yields null
        // until both the row and its file exist.
        val saved = {
            val table = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            activity.contentResolver.query(table, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("conta.txt"), null)!!.use {
                // The row is inserted before its file is written: until then there is nothing to read.
                if (it.moveToFirst()) runCatching { activity.contentResolver.openInputStream(ContentUris.withAppendedId(table, it.getLong(0)))!!.reader().readText() }.getOrNull() else null
            }
        }
        // Only %3D is decoded, into '=', so the saved text must be exactly 2+2=4.
        awaitMain(saved) { saved() == "2+2=4" }
    }

    @Test
    fun bridgeQueuesVaultDownloadPlaysCompletedItemAndShares() {
        val activity = launch()
        // The JSON fields become snake_case service extras, and postId arrives as a long.
        // user_agent is not in the JSON, so the activity adds it.
        bridge(activity).queueVaultDownload(
            """{"courseId":"101","videoId":"1001","postId":7,"mediaType":"movie","seriesTitle":"S","seasonLabel":"T1",
               "episodeTitle":"E1","categoryName":"C","posterUrl":"https://appsite.example/p.jpg","wpNonce":"n1"}"""
        )
        // Idling the main looper lets the work posted by the bridge run before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val service = shadowOf(app).nextStartedService
        assertEquals(VaultDownloadService::class.java.name, service.component!!.className)
        assertEquals("com.telbetor.play.vault.ENQUEUE", service.action)
        for (key in listOf("course_id", "video_id", "media_type", "series_title", "season_label", "episode_title",
            "category_name", "poster_url", "wp_nonce", "user_agent")) assertNotNull(key, service.getStringExtra(key))
        assertEquals(7L, service.getLongExtra("post_id", 0))
        assertEquals("Adicionado ao cofre offline criptografado.", snackbarText(activity))
        // The snackbar's action button opens the offline downloads screen.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(OfflineDownloadsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        VaultStore.addVault(app, entry("v2", "completed"))
        // v2 is completed, so the native player starts with the entry's values. The subtitle joins
        // season and series as "Temporada 1 · Série", and the start position is 12.5.
        bridge(activity).playVaultItem("""{"vaultId":"v2"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(NativePlayerActivity::class.java.name, play.component!!.className)
        assertEquals("v2", play.getStringExtra("alcar_vault_id"))
        assertEquals("Episódio", play.getStringExtra("alcar_stream_title"))
        assertEquals("Temporada 1 · Série", play.getStringExtra("alcar_stream_subtitle"))
        assertEquals(12.5, play.getDoubleExtra("alcar_stream_start_sec", 0.0), 0.0)

        VaultStore.addVault(app, entry("v3", "downloading"))
        // An entry still downloading gets a snackbar instead of a player launch.
        bridge(activity).playVaultItem("""{"vaultId":"v3"}""")
        assertEquals("Este download ainda não está disponível offline.", snackbarText(activity))

        // share joins title and URL with a newline in EXTRA_TEXT, wrapped in an ACTION_CHOOSER
        // intent.
        bridge(activity).share("""{"title":"Aula","url":"https://appsite.example/a"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Aula\nhttps://appsite.example/a", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun startUpAsksMissingPermissionsThenEnablesPush() {
        // At start-up the activity asks for the permissions it lacks, POST_NOTIFICATIONS among
        // them. OneSignal is not started while that request is pending.
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        assertNull(app.oneSignalAppId)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An all-zero result array means every permission was granted (PERMISSION_GRANTED is 0);
        // OneSignal then runs with the configured push id.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertEquals(app.configuredPushId, app.oneSignalAppId)
    }

    @Test
    fun revokedDeviceShowsMessageAndOpensLogin() {
        val activity = launch()
        // The bridge call alone, with no page involved, drives both the snackbar and the load of
        // the wp-login.php page.
        bridge(activity).deviceRevoked()
        assertEquals("Acesso deste dispositivo foi revogado pelo administrador.", snackbarText(activity))
        assertEquals("https://orbit-hub.example/wp-login.php", shadowOf(activity.webView).lastLoadedUrl)
    }

    /**
     * Only id and status vary. The course is always c1, and the title, season, series and 12.5
     * values are the ones the play assertions read back.
     */
    private fun entry(id: String, status: String) = VaultEntry(
        id, "c1", id, 1, "series", "Série", "Temporada 1", "Episódio", "Cat", "", 60.0, 12.5,
        100, 100, status, 0, System.currentTimeMillis()
    )
}
