/*
 * Logs in with a username and password off the main thread and copies the returned session cookies
 * into the WebView cookie store. On success it opens the portal; otherwise it shows a snackbar
 * chosen by HTTP status. requestCookies runs on Dispatchers.IO, and each cookie is then set one at
 * a time, suspending until the CookieManager callback reports whether it was accepted. The finally
 * block clears the exchange flag on every exit. Unless a page was loaded, it also hides the
 * progress bar and falls back to the login page.
 */
package app.core

import android.webkit.CookieManager
import androidx.core.view.isGone
import com.telbetor.play.MainActivity
import com.telbetor.play.R
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

suspend fun onSessionLoginRedirect(
    mainActivity: MainActivity,
    loginUsername: String?,
    loginPassword: String,
    formFields: Array<FormField>,
    cookieManager: CookieManager
) {
    try {
        // Throws if google is not initialized yet
        mainActivity.google
        val cookieJar = withContext(Dispatchers.IO) {

            // A null username throws NullPointerException here, which the IOException handler does
            // not catch, so only the finally block runs.
            requestCookies(
                formFields,
                "https://portal.example/wp-json/app/v1/browser-session",
                loginUsername!!,
                loginPassword
            )
        }
        val httpStatus = cookieJar.status
        val loginResponseCookies = cookieJar.cookies
        var sessionSet = false

        if (httpStatus == HttpURLConnection.HTTP_OK && loginResponseCookies.isNotEmpty()) {
            for (cookie in loginResponseCookies) {
                val cookieAccepted = suspendCancellableCoroutine { continuation ->
                    cookieManager.setCookie("https://portal.example", cookie, CookieSetCallback(continuation))
                }
                if (cookie.startsWith("wordpress_logged_in_")) {
                    // Only the logged-in cookie decides success; if several cookies match, the
                    // last one's acceptance wins.
                    sessionSet = cookieAccepted!!
                }
            }
            // flush persists the cookies to storage before the portal page is opened.
            cookieManager.flush()

            if (sessionSet) {
                val editor = mainActivity.google.state.edit()
                editor.clear()
                editor.apply()
                mainActivity.loaded = true
                mainActivity.notificationsCache = null
                mainActivity.openInWebView("https://portal.example/")
            } else {
                mainActivity.showSnackbar(toastMessage = R.string.login_failed, warning = true)
            }
        } else {
            // For example, 403 or 409 shows the web-account message without warning style, while
            // 502 shows the network-error message as a warning.
            mainActivity.showSnackbar(
                toastMessage = when (httpStatus) {
                    HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_CONFLICT -> R.string.login_web_account
                    429, 500, 502, 503, 504 -> R.string.login_network_error
                    else -> R.string.login_failed
                },
                warning = httpStatus != HttpURLConnection.HTTP_FORBIDDEN &&
                        httpStatus != HttpURLConnection.HTTP_CONFLICT
            )
        }
    } catch (e: IOException) {
        mainActivity.showSnackbar(
            toastMessage = R.string.login_network_error,
            warning = true
        )

        // Only when no page is showing yet; the finally block repeats this check, guarded by
        // loaded.
        if (mainActivity.webView.url == null) {
            mainActivity.openInWebView("https://portal.example/wp-login.php")
        }
    } finally {
        mainActivity.exchangeInProgress = false
        mainActivity.progress.isIndeterminate = false

        if (!mainActivity.loaded) {
            mainActivity.progress.isGone = true
        }

        if (mainActivity.webView.url == null && !mainActivity.loaded) {
            mainActivity.openInWebView("https://portal.example/wp-login.php")
        }
    }
}
