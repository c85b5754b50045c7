/*
 * Registers this device with the shop server once per login. It first checks for a WordPress
 * logged-in cookie and for an already stored device token. If registration is still needed, it
 * POSTs the device model as a form field and checks the JSON reply. It then saves the token, user
 * id and expiry into preferences. It returns true when a token was already stored or was newly
 * saved. It returns false for a missing cookie, a non-200 status, a rejected reply or any thrown
 * error.
 */
package app.core

import android.content.Context
import android.os.Build
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import org.json.JSONObject

class DeviceTokenRegistrar(
    private val cookie: String?,
    private val context: Context,
    private val userAgent: String
) {
    suspend fun register(): Boolean {
        // Only a non-blank cookie with the logged-in prefix is used; anything else returns false
        // before preferences or the network are touched.
        val loggedIn = cookie?.takeIf { it.isNotBlank() && it.startsWith("wordpress_logged_in_") }
        if (loggedIn.isNullOrEmpty()) return false

        // A stored token means this device is already registered
        val preferenceStore = PreferenceStore(context)
        if (preferenceStore.deviceToken != null) return true

        val model = Build.MODEL ?: "Android"
        val payload = "device=" + URLEncoder.encode(model, "UTF-8")
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)

        val url = URL(DEVICE_TOKEN_ENDPOINT)
        val connection = (url.openConnection() as HttpsURLConnection)
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 7000
            connection.readTimeout = 8000
            // Redirects are not followed, so a 3xx reply fails the 200 check below and yields
            // false.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("X-Alcar-App-Session", "1")
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("Cookie", loggedIn)
            // The fixed length must be the UTF-8 byte count, which can differ from the string
            // length when the model name has non-ASCII characters.
            connection.setFixedLengthStreamingMode(payloadBytes.size)
            connection.doOutput = true
            connection.outputStream.use { stream ->
                stream.write(payloadBytes)
            }

            if (connection.responseCode != 200) return false

            val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(response)
            val token = json.optString("token")
            val userId = json.optInt("userId", 0)
            val expiresAt = json.optLong("expiresAt", 0L)

            // A missing token or userId fails here, since optInt falls back to 0; the expiry is
            // not checked, and a missing one is stored as 0.
            if (!token.startsWith("aa1_") || userId <= 0) return false

            val editor = preferenceStore.preferences.edit()
            editor.putString("device_token", token)
            editor.putInt("device_uid", userId)
            editor.putLong("device_exp", expiresAt)
            // apply() writes the edit in the background without blocking this coroutine.
            editor.apply()
            true
        } catch (e: Throwable) {
            false
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val DEVICE_TOKEN_ENDPOINT = "https://shop.example/wp-json/mobile-app/v1/device-token"
    }
}
