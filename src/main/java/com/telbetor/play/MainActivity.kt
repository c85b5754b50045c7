package com.telbetor.play

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.core.AppConfig
import app.core.AppConfigLoader
import app.core.AppWebViewClient
import app.core.BridgeRequest
import app.core.DeviceTokenRegistrar
import app.core.DeviceTokenRevoker
import app.core.DownloadHandler
import app.core.FormField
import app.core.GoogleLogin
import app.core.MainActivityTask
import app.core.MainChromeClient
import app.core.VaultStore
import app.core.onSessionLoginRedirect
import app.core.saveLoginInformation
import com.telbetor.play.vault.VaultDownloadService
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The portal screen: the site in a WebView, with the app's native parts around it. */
class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var progress: ProgressBar
    lateinit var launchOverlay: View
    lateinit var root: View
    lateinit var mainShell: View
    lateinit var fullscreenContainer: FrameLayout
    lateinit var google: GoogleLogin

    @JvmField var customView: View? = null
    @JvmField var customViewCallback: WebChromeClient.CustomViewCallback? = null
    @JvmField var originalOrientation = 0
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField var permissionRequest: PermissionRequest? = null
    @JvmField var accountName: String? = null
    @JvmField val defaultVideoPoster: Lazy<Bitmap> = lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    var loaded = false
    var exchangeInProgress = false
    var notificationsCache: JSONObject? = null
    var pendingUpdate: AppConfig? = null
    val appState = MutableStateFlow<String?>(null)

    // Answers the page's file chooser once, with the picked URIs or null when cancelled.
    @JvmField val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            val clip = data?.clipData
            val picked = when {
                result.resultCode != Activity.RESULT_OK -> null
                clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
            filePathCallback?.onReceiveValue(picked)
            filePathCallback = null
        }

    // Start-up permissions; push is enabled once notifications are allowed.
    @JvmField val notificationLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (areNotificationsOn()) getAlcarApp().acceptPushConsent()
        }

    // Camera and microphone for a web page: the stored request is granted once they are given;
    // an empty (cancelled) answer denies it.
    @JvmField val mediaPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val request = permissionRequest ?: return@registerForActivityResult
            permissionRequest = null
            if (grants.isNotEmpty() && grants.values.all { it }) request.grant(request.resources) else request.deny()
        }

    private val vaultListener: () -> Unit = { runOnUiThread(MainActivityTask(this, 6)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        launchOverlay = findViewById(R.id.launchOverlay)
        root = findViewById(R.id.root)
        mainShell = findViewById(R.id.mainShell)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)
        google = GoogleLogin(this)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = MainChromeClient(this)
        webView.webViewClient = AppWebViewClient(this, 0)
        webView.setDownloadListener(DownloadHandler(this))
        webView.addJavascriptInterface(Bridge(), "AlcarApp")
        VaultStore.listeners.add(vaultListener)

        openInWebView(targetUrl(intent) ?: PORTAL_HOME)
        root.post(MainActivityTask(this, 0))
        lifecycleScope.launch { AppConfigLoader(this@MainActivity).load() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        targetUrl(intent)?.let(::openInWebView)
    }

    override fun onDestroy() {
        VaultStore.listeners.remove(vaultListener)
        super.onDestroy()
    }

    // Only an https URL is opened from outside; anything else leaves the current page.
    private fun targetUrl(intent: Intent?): String? {
        val url = intent?.getStringExtra("alcar_target_url") ?: return null
        return url.takeIf { it.startsWith("https://") }
    }

    fun getAlcarApp(): AlcarApplication = application as AlcarApplication

    fun areNotificationsOn(): Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

    fun openInWebView(url: String) {
        webView.loadUrl(url)
    }

    fun showSnackbar(toastMessage: Int, warning: Boolean) {
        val snackbar = Snackbar.make(root, toastMessage, Snackbar.LENGTH_LONG)
        if (warning) snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.warning_red))
        snackbar.show()
    }

    // Tells the page which videos are in the vault: "courseId:videoId" → id, status and bytes.
    fun pushVaultMap() {
        val map = JSONObject()
        for (entry in VaultStore.getVaults(this)) {
            map.put(
                "${entry.courseId}:${entry.videoId}",
                JSONObject().put("vaultId", entry.id).put("status", entry.status)
                    .put("bytesDone", entry.bytesDone).put("fileBytes", entry.fileBytes)
            )
        }
        webView.evaluateJavascript("window.alcarVaultMap && window.alcarVaultMap($map)", null)
    }

    // Undoes what MainChromeClient.onShowCustomView did.
    fun exitFullscreen() {
        val view = customView ?: return
        fullscreenContainer.removeView(view)
        fullscreenContainer.visibility = View.GONE
        mainShell.visibility = View.VISIBLE
        requestedOrientation = originalOrientation
        WindowInsetsControllerCompat(window, root).show(WindowInsetsCompat.Type.systemBars())
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
        updateKeepScreenOn()
    }

    // The screen stays on while a full-screen video is shown.
    fun updateKeepScreenOn() {
        if (customView != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun buildPipParams(): PictureInPictureParams =
        PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()

    // Google sign-in is a stand-in: the hand-off runs with the web login saved by the page.
    fun startGoogleLogin() {
        val username = google.state.getString("username", null)
        val password = google.state.getString("password", null)
        if (username == null || password == null || exchangeInProgress) {
            openInWebView("${PORTAL_HOME}wp-login.php")
            return
        }
        exchangeInProgress = true
        progress.isIndeterminate = true
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            onSessionLoginRedirect(this@MainActivity, username, password, arrayOf(FormField("remember", "forever")), CookieManager.getInstance())
        }
    }

    // Shows the state the site's app config gives for this build.
    fun applyUpdateState(result: AppConfig) {
        if (result.state == "current" || result.message.isBlank()) return
        val snackbar = Snackbar.make(
            root, result.message,
            if (result.state == "unsupported") Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
        )
        if (result.url.startsWith("https://")) {
            snackbar.setAction("Atualizar") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.url))) }
        }
        snackbar.show()
    }

    /** The calls the portal page makes, as window.AlcarApp. */
    inner class Bridge {
        @JavascriptInterface
        fun queueVaultDownload(payload: String) = runOnUiThread(BridgeRequest(JSONObject(payload), this@MainActivity, 0))

        // Drops a queued or running vault download, by the vault id that pushVaultMap gave the page.
        @JavascriptInterface
        fun cancelVaultDownload(payload: String) = runOnUiThread {
            startService(Intent(this@MainActivity, VaultDownloadService::class.java)
                .setAction("com.telbetor.play.vault.CANCEL").putExtra("vault_id", JSONObject(payload).optString("vaultId")))
        }

        @JavascriptInterface
        fun playVaultItem(payload: String) = runOnUiThread(BridgeRequest(JSONObject(payload), this@MainActivity, 1))

        @JavascriptInterface
        fun share(payload: String) = runOnUiThread(BridgeRequest(JSONObject(payload), this@MainActivity, 2))

        @JavascriptInterface
        fun openSettings() = runOnUiThread(MainActivityTask(this@MainActivity, 5))

        @JavascriptInterface
        fun startGoogleLogin() = runOnUiThread(MainActivityTask(this@MainActivity, 3))

        @JavascriptInterface
        fun saveLogin(username: String, password: String) {
            lifecycleScope.launch { saveLoginInformation(username, password) }
        }

        // The signed-in user: shown in the settings, sent to OneSignal, and the device registered.
        @JavascriptInterface
        fun setUser(userId: Int, name: String) = runOnUiThread {
            accountName = name
            getAlcarApp().setExternalUserId(userId)
            val cookie = CookieManager.getInstance().getCookie("https://shop.example")
            val userAgent = webView.settings.userAgentString
            lifecycleScope.launch(Dispatchers.IO) { DeviceTokenRegistrar(cookie, this@MainActivity, userAgent).register() }
        }

        @JavascriptInterface
        fun setPushAppId(appId: String) = runOnUiThread { getAlcarApp().setConfiguredPushId(appId) }

        @JavascriptInterface
        fun logout() {
            lifecycleScope.launch(Dispatchers.IO) { DeviceTokenRevoker(this@MainActivity).revoke() }
        }

        @JavascriptInterface
        fun deviceRevoked() = runOnUiThread(MainActivityTask(this@MainActivity, 8))
    }

    companion object {
        const val PORTAL_HOME = "https://portal.example/"
    }
}
