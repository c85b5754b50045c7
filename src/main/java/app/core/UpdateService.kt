package app.core

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** The site's app config for this build: its state ("current", "update_available", "unsupported"). */
class AppConfig(val state: String, val message: String, val url: String)

object UpdateService {
    private const val BUILD = 14

    // Null on any failure, so a config that cannot be read changes nothing.
    @Suppress("TooGenericExceptionCaught")
    @androidx.annotation.WorkerThread
    fun fetch(): AppConfig? {
        val conn = URL("https://app.example/wp-json/example-app/v1/app-config?build=$BUILD")
            .openConnection() as HttpsURLConnection
        return try {
            conn.connectTimeout = 6000
            conn.readTimeout = 7000
            conn.setRequestProperty("Accept", "application/json")
            if (conn.responseCode != HttpsURLConnection.HTTP_OK) return null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            AppConfig(json.getString("state"), json.optString("message"), json.optString("url"))
        } catch (e: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
