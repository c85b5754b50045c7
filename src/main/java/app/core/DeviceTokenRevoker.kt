/*
 * Revokes the stored device token by removing it and its related preferences locally, then sending
 * an empty bearer-authenticated POST to the revoke endpoint. Without a stored token it returns at
 * once.
 */
package app.core

import android.content.Context
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class DeviceTokenRevoker(private val context: Context) {

    @Suppress("TooGenericExceptionCaught")
    suspend fun revoke() {
        val store = PreferenceStore(context)
        val token = store.getDeviceToken() ?: return
        store.getPreferences().edit()
            .remove("device_token")
            .remove("device_uid")
            .remove("device_exp")
            .apply()

        val conn = URL("https://app.example/wp-json/example-app/v1/device-token/revoke")
            .openConnection() as HttpsURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "ExampleApp/5.1.0 build/14")
            conn.doOutput = true
            // An empty body is written so the request goes out as a POST. Reading responseCode
            // then completes the exchange, and any error is ignored.
            conn.outputStream.use { it.write(ByteArray(0)) }
            conn.responseCode
        } catch (e: Throwable) {
        } finally {
            conn.disconnect()
        }
    }
}
