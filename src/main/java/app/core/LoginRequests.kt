package app.core

import android.content.Context
import android.webkit.ValueCallback
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** One field of the portal's login form. */
class FormField(val name: String, val value: String)

/** The HTTP status of the browser-session call and the Set-Cookie values it returned. */
class SessionCookies(val status: Int, val cookies: List<String>)

/**
 * Posts the login form's fields with the username and password to the browser-session endpoint.
 * Throws IOException when the site cannot be reached.
 */
fun requestCookies(fields: Array<FormField>, url: String, username: String, password: String): SessionCookies {
    val body = (fields.map { it.name to it.value } + listOf("username" to username, "password" to password))
        .joinToString("&") { (name, value) -> URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") }
        .toByteArray(Charsets.UTF_8)
    val conn = URL(url).openConnection() as HttpsURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 12000
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setFixedLengthStreamingMode(body.size)
        conn.doOutput = true
        conn.outputStream.use { it.write(body) }
        val status = conn.responseCode
        val cookies = if (status == HttpURLConnection.HTTP_OK) conn.headerFields["Set-Cookie"].orEmpty() else emptyList()
        return SessionCookies(status, cookies)
    } finally {
        conn.disconnect()
    }
}

/** CookieManager's callback that resumes the waiting coroutine with its result. */
class CookieSetCallback(private val continuation: CancellableContinuation<Boolean?>) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        if (continuation.isActive) continuation.resume(value)
    }
}

/** Keeps the web login in the login state that the native hand-off reads back. */
class SaveTask(private val context: Context, private val username: String, private val password: String) {
    fun save() {
        loginState(context).edit().putString("username", username).putString("password", password).apply()
    }
}

/** The preferences of the pending login hand-off; the hand-off clears them once it succeeds. */
fun loginState(context: Context) =
    context.applicationContext.getSharedPreferences("alcar_login_state", Context.MODE_PRIVATE)
