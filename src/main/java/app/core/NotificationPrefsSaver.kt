/*
 * Sends one notification preference to the server as a POST whose body is {"prefs":{key:value}},
 * on a worker thread, with the same cookie and bearer-token credentials as the loader. Nothing is
 * returned and errors are swallowed, so the caller never learns whether the save succeeded.
 */
package app.core

import android.content.Context
import android.webkit.CookieManager
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class NotificationPrefsSaver(
    private val context: Context,
    private val key: String,
    private val value: Boolean,
    private val userAgent: String
) {
    @Suppress("TooGenericExceptionCaught")
    @androidx.annotation.WorkerThread
    fun save() {
        val cookie = CookieManager.getInstance().getCookie("https://app.example")
        val token = PreferenceStore(context).getDeviceToken()
        if (cookie.isNullOrBlank() && token.isNullOrBlank()) return
        // For key "x" and false the payload is {"prefs":{"x":false}}, encoded to UTF-8 bytes so
        // that its length is known before sending.
        val payload = JSONObject().put("prefs", JSONObject().put(key, value)).toString().toByteArray(Charsets.UTF_8)
        val conn = (URL("https://app.example/wp-json/example-app/v1/notification-prefs")
            .openConnection() as HttpsURLConnection)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 6000
            conn.readTimeout = 7000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("X-Example-App-Session", "1")
            if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            // The fixed length is the byte count, not the character count, and it must be set
            // before the output stream is opened.
            conn.setFixedLengthStreamingMode(payload.size)
            conn.doOutput = true
            conn.outputStream.use { it.write(payload) }
            conn.responseCode
        } catch (e: Throwable) {
        } finally {
            conn.disconnect()
        }
    }
}
