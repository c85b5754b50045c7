package app.core

import android.content.Context
import android.webkit.CookieManager
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/** One site alert that the widget sync posts as a notification. */
class WidgetAlert(val key: String, val url: String, val title: String, val text: String)

/** One online member of the online widget. */
class WidgetMember(val id: Int, val name: String, val url: String)

/** What the widgets show, as the site's widget-data endpoint returns it. */
class WidgetData(
    val userName: String?,
    val unreadCount: Int,
    val hasNotifications: Boolean,
    val notifications: List<WidgetAlert>,
    val avatars: List<WidgetMember>
) {
    companion object {
        // hasNotifications is true when the answer carries the signed-in user's alert block.
        fun fromJson(json: JSONObject): WidgetData {
            val alerts = json.optJSONArray("notifications") ?: JSONArray()
            val members = json.optJSONArray("avatars") ?: JSONArray()
            return WidgetData(
                json.optString("userName").ifBlank { null },
                json.optInt("unreadCount", 0),
                json.has("notifications"),
                (0 until alerts.length()).mapNotNull { alerts.optJSONObject(it) }.map {
                    WidgetAlert(it.optString("key"), it.optString("url"), it.optString("title"), it.optString("text"))
                },
                (0 until members.length()).mapNotNull { members.optJSONObject(it) }.map {
                    WidgetMember(it.optInt("id"), it.optString("name"), it.optString("url"))
                }
            )
        }
    }
}

/** The last widget data saved, for the widgets to draw without a network call. */
object WidgetDataStore {
    @JvmStatic
    fun loadWidgetData(context: Context): WidgetData? {
        val saved = context.getSharedPreferences("alcar_widget", Context.MODE_PRIVATE).getString("data", null)
            ?: return null
        return runCatching { WidgetData.fromJson(JSONObject(saved)) }.getOrNull()
    }

    fun save(context: Context, json: JSONObject) {
        context.getSharedPreferences("alcar_widget", Context.MODE_PRIVATE).edit().putString("data", json.toString()).apply()
    }
}

/** Fetches the widget data from the site with the login cookie or the device token, and saves it. */
class WidgetDataLoader(private val context: Context) {
    @Suppress("TooGenericExceptionCaught")
    @androidx.annotation.WorkerThread
    fun load(): WidgetData? {
        val cookie = CookieManager.getInstance().getCookie("https://app.example")
        val token = PreferenceStore(context).getDeviceToken()
        if (cookie.isNullOrBlank() && token.isNullOrBlank()) return null
        val conn = (URL("https://app.example/wp-json/example-app/v1/widget-data")
            .openConnection() as HttpsURLConnection)
        return try {
            conn.connectTimeout = 6000
            conn.readTimeout = 7000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Example-App-Session", "1")
            if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (conn.responseCode != HttpsURLConnection.HTTP_OK) return null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val data = WidgetData.fromJson(json)
            WidgetDataStore.save(context, json)
            data
        } catch (e: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
