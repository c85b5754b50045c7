/*
 * Fetches the user's notification preferences as JSON on a worker thread, authenticating with the
 * web session cookie, the stored device token, or both. It returns the "prefs" object, or null
 * when neither credential exists, the status is not 200, or anything throws.
 */
package app.core

import android.content.Context
import android.webkit.CookieManager
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class NotificationPrefsLoader(
    private val context: Context,
    private val userAgent: String
) {
    @Suppress("TooGenericExceptionCaught")
    @androidx.annotation.WorkerThread
    fun load(): JSONObject? {
        val cookie = CookieManager.getInstance().getCookie("https://app.example")
        val token = PreferenceStore(context).getDeviceToken()
        // Without either credential no request is made; with only one, only that header is sent.
        if (cookie.isNullOrBlank() && token.isNullOrBlank()) return null
        val conn = (URL("https://app.example/wp-json/example-app/v1/notification-prefs")
            .openConnection() as HttpsURLConnection)
        return try {
            conn.connectTimeout = 6000
            conn.readTimeout = 7000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("X-Example-App-Session", "1")
            if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (conn.responseCode != HttpsURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // optJSONObject yields null when "prefs" is missing or is not an object, while a
            // malformed body throws and is caught as null.
            JSONObject(body).optJSONObject("prefs")
        } catch (e: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
