/*
 * Keeps the vault list as a single JSON array in preferences, keeps vault files in a private app
 * directory, and sends JSON POST requests to a server. Each change to the list runs under `lock`:
 * it rereads the list with getVaults, edits it, and writes it back with saveVaults. JVM monitors
 * are reentrant, so the nested getVaults call does not block. Listeners are notified only after
 * the lock is released. postJson does not touch the list and returns null on any failure.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object VaultStore {

    private const val FILE_PREFIX = "alcar_vault"
    private const val PREF_FILE = "alcar_vault_meta_v1"
    private const val KEY_ITEMS = "items_json"

    @JvmField
    val lock = Any()
    /**
     * The copy-on-write list lets listeners be added or removed while notifyListeners is iterating
     * over it.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    @JvmStatic
    fun getVaults(context: Context): List<VaultEntry> = synchronized(lock) {
        val prefs = preferences(context)
        val json = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
        // Stored text that cannot be parsed reads as an empty list instead of throwing.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return@synchronized emptyList()
        // Elements that are not objects, and entries with blank ids, are dropped. The rest are
        // ordered newest first, so createdAt values 100, 300, 200 come back as 300, 200, 100.
        ArrayList<VaultEntry>(array.length()).apply {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let(::toVaultEntry)?.takeIf { it.id.isNotBlank() }?.let(::add)
            }
        }.sortedWith(compareByDescending<VaultEntry> { it.createdAt })
    }

    fun addVault(context: Context, entry: VaultEntry) {
        synchronized(lock) {
            // Any existing entry with the same id is replaced, so ids stay unique. Putting the
            // entry at index 0 does not fix its position, because getVaults sorts the list again
            // on every read.
            val current = getVaults(context).filterNot { it.id == entry.id }.toMutableList()
            current.add(0, entry)
            saveVaults(current, context)
        }
        notifyListeners()
    }

    fun updateVault(context: Context, vaultId: String, bytesDone: Long, fileBytes: Long, status: String) {
        synchronized(lock) {
            // A size of zero or less keeps the old size. An unknown id leaves the list unchanged,
            // but the list is still saved and listeners are still notified.
            val updated = getVaults(context).map { entry ->
                if (entry.id != vaultId) entry else entry.copy(
                    bytesDone = bytesDone,
                    fileBytes = if (fileBytes > 0) fileBytes else entry.fileBytes,
                    status = status
                )
            }
            saveVaults(updated, context)
        }
        notifyListeners()
    }

    fun deleteVault(context: Context, vaultId: String) {
        synchronized(lock) {
            // Both the finished file and the partial file are removed, along with this vault's key
            // entry, before the vault is dropped from the list.
            getVaultFile(context, vaultId).delete()
            getPartFile(context, vaultId).delete()
            VaultKeys.preferences(context).edit().remove(vaultId).apply()
            saveVaults(getVaults(context).filterNot { it.id == vaultId }, context)
        }
        notifyListeners()
    }

    @JvmStatic
    fun getVault(context: Context, vaultId: String): VaultEntry? = getVaults(context).firstOrNull { it.id == vaultId }

    fun clearAll(context: Context) {
        synchronized(lock) {
            getVaultDir(context).listFiles()?.forEach { it.delete() }
            VaultKeys.preferences(context).edit().clear().apply()
            saveVaults(emptyList(), context)
        }
        notifyListeners()
    }

    @JvmStatic
    fun getVaultFile(context: Context, vaultId: String): File = File(getVaultDir(context), "$vaultId.avlt")

    fun getPartFile(context: Context, vaultId: String): File = File(getVaultDir(context), "$vaultId.avlt.part")

    fun getDeviceId(context: Context): String = synchronized(lock) {
        val prefs = preferences(context)
        // A blank stored id counts as missing, so a new one is generated and persisted.
        prefs.getString("device_uuid", null)?.takeIf { it.isNotBlank() } ?: run {
            // Persisted id: "alc-" followed by the first 24 hex digits of a random UUID
            val created = "alc-" + UUID.randomUUID().toString().replace("-", "").take(24)
            prefs.edit().putString("device_uuid", created).apply()
            created
        }
    }

    fun postJson(url: String, body: JSONObject, cookie: String?, userAgent: String, deviceId: String, nonce: String?): JSONObject? {
        // A plain http URL fails the cast to HttpsURLConnection and returns null without any
        // request being made.
        val connection = runCatching { URL(url).openConnection() as HttpsURLConnection }.getOrNull() ?: return null
        return try {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 12000
                // Redirects are not followed, so a 3xx response ends in null.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("X-Alcar-Device-Id", deviceId)
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                if (!nonce.isNullOrBlank()) setRequestProperty("X-WP-Nonce", nonce)
                doOutput = true
                // The fixed length is the UTF-8 byte count, which can be larger than the character
                // count; for example, "é" takes two bytes.
                setFixedLengthStreamingMode(bytes.size)
                outputStream.use { it.write(bytes) }
            }
            // The error body is read to the end, but a non-2xx status or an empty 2xx body still
            // returns null.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (connection.responseCode in 200..299 && response.isNotBlank()) JSONObject(response) else null
        } catch (_: Throwable) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * This method does not take the lock itself. The callers in this object already hold it when
     * they call it.
     */
    @JvmStatic
    fun saveVaults(entries: List<VaultEntry>, context: Context) {
        val array = JSONArray()
        entries.forEach { array.put(it.toJson()) }
        preferences(context).edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    fun getVaultDir(context: Context): File =
        File(context.applicationContext.filesDir, FILE_PREFIX).also { directory ->
            if (!directory.exists()) directory.mkdirs()
        }

    // Encrypted preferences, falling back to plain ones when encryption is unavailable
    fun preferences(context: Context): SharedPreferences {
        return runCatching {
            val masterKey = MasterKey.Builder(context.applicationContext).run {
                setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                build()
            }
            EncryptedSharedPreferences.create(
                context.applicationContext, PREF_FILE, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrElse {
            // The fallback uses a separate file name from the encrypted store.
            context.applicationContext.getSharedPreferences(PREF_FILE + "_fb", Context.MODE_PRIVATE)
        }
    }

    @JvmStatic
    fun notifyListeners() {
        // Each listener runs inside runCatching, so an exception in one does not stop the rest
        // from being called.
        listeners.forEach { listener -> runCatching { listener.invoke() } }
    }
}
