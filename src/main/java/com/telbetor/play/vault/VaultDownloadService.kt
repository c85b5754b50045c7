/*
 * Foreground Android service that takes download requests by intent, queues them and works through
 * them one at a time on an IO coroutine. For each one it asks the authorize endpoint for a stream
 * URL, fetches it over HTTPS and writes it, encrypted with a random 32-byte key and 16-byte IV,
 * into a part file that is then renamed to the vault file. That key and IV are sealed with the
 * VaultKeys secret key under AES/GCM and saved in preferences under the vault id. onStartCommand
 * runs on the main thread: it persists a queued VaultStore entry, promotes the service to
 * foreground and starts drainQueue when no drain is running. currentVaultId, pendingQueue and
 * cancelledIds are shared between that thread and the worker, and the service stops itself once
 * the queue is empty.
 */
package com.telbetor.play.vault

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.webkit.CookieManager
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.core.DownloadRequest
import app.core.VaultKeys
import app.core.VaultEntry
import app.core.VaultStore
import com.telbetor.play.MainActivity
import com.telbetor.play.R
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Downloads via the stream authorization endpoint:
// authorize → fetch stream → encrypt with a random per-file key → internal vault file

class VaultDownloadService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Cancelling the scope in
     * onDestroy ends any download in progress.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running drain. It is read and replaced on the main thread, both in onStartCommand and at
     * the end of drainQueue.
     */
    private var downloadJob: Job? = null

    /**
     * Written by the worker and read by onStartCommand on the main thread, hence volatile. It
     * holds the vault id being downloaded and is null while idle.
     */
    @Volatile private var currentVaultId: String? = null
    private val pendingQueue = ConcurrentLinkedQueue<DownloadRequest>()
    /**
     * Vault ids marked by CANCEL. An ENQUEUE for the same id clears the mark, and drainQueue or
     * download clears it once the cancel has been handled.
     */
    private val cancelledIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * The newest startId. It is passed to stopSelf, so the stop is skipped if a later start
     * arrived in the meantime.
     */
    private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Every path returns START_NOT_STICKY, so a killed service is not restarted with a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before any check, so even ignored or malformed starts count as the latest
        // start.
        lastStartId = startId
        // Ensure foreground service notification channel exists
        createChannel()

        if (intent == null) return START_NOT_STICKY

        when (intent.action) {
            "com.telbetor.play.vault.ENQUEUE" -> {
                val cid = intent.getStringExtra("course_id") ?: ""
                val vid = intent.getStringExtra("video_id") ?: ""
                // Both ids are required because the vault id is derived from them. Without them
                // nothing is stored or queued.
                if (cid.isBlank() || vid.isBlank()) return START_NOT_STICKY
                // Vault id: hex SHA-256 of "courseId:videoId"
                val vaultId = MessageDigest.getInstance("SHA-256")
                    .digest("$cid:$vid".toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                // Re-enqueuing clears an earlier cancel mark, so drainQueue does not skip the new
                // request.
                cancelledIds.remove(vaultId)

                // Don't re-enqueue completed or in-progress downloads
                val existing = VaultStore.getVault(applicationContext, vaultId)
                // Only completed entries, or the one downloading now, block a new request. Any other
                // status, such as downloading left by a stopped service, is overwritten below and
                // queued again.
                if (existing != null && (existing.status == "completed" || (existing.status == "downloading" && currentVaultId == vaultId))) {
                    return START_NOT_STICKY
                }

                // A missing or blank media_type becomes "series", missing strings become empty,
                // postId defaults to 0 and a default user agent is used. In the stored entry
                // below, a blank series title falls back to the episode title and vice versa.
                val request = DownloadRequest(
                    vaultId = vaultId,
                    courseId = cid,
                    videoId = vid,
                    postId = intent.getLongExtra("post_id", 0L),
                    mediaType = intent.getStringExtra("media_type")?.let { if (it.isBlank()) "series" else it } ?: "series",
                    seriesTitle = intent.getStringExtra("series_title") ?: "",
                    seasonLabel = intent.getStringExtra("season_label") ?: "",
                    episodeTitle = intent.getStringExtra("episode_title") ?: "",
                    categoryName = intent.getStringExtra("category_name") ?: "",
                    posterUrl = intent.getStringExtra("poster_url") ?: "",
                    wpNonce = intent.getStringExtra("wp_nonce") ?: "",
                    userAgent = intent.getStringExtra("user_agent") ?: "VaultPlayApp/5.1.0 build/14"
                )

                // Persist queued state immediately
                VaultStore.addVault(applicationContext, VaultEntry(
                    id = vaultId,
                    courseId = cid, videoId = vid, postId = request.postId,
                    mediaType = request.mediaType,
                    seriesTitle = request.seriesTitle.ifBlank { request.episodeTitle },
                    seasonLabel = request.seasonLabel,
                    episodeTitle = request.episodeTitle.ifBlank { request.seriesTitle },
                    categoryName = request.categoryName, posterUrl = request.posterUrl,
                    duration = 0.0, storedDuration = 0.0,
                    bytesDone = 0, fileBytes = 0,
                    status = "queued", licenseExpiresAt = 0L,
                    createdAt = System.currentTimeMillis()
                ))

                // Queued only after the entry is stored, so the store shows the request as queued
                // before the worker can take it.
                pendingQueue.add(request)

                // Promote to foreground immediately
                val notif = buildNotification(
                    "Preparando download seguro…",
                    0,
                    request.seriesTitle.ifBlank { request.episodeTitle },
                    indeterminate = true
                )
                // The service is promoted right away, before any network work. On Q and above this
                // goes through ServiceCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The foreground type argument is passed only on Q and later. Older versions
                    // use the plain two-argument call.
                    ServiceCompat.startForeground(this, NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(NOTIF_ID, notif)
                }

                // Only one drain runs at a time. While one is active, the new request is simply
                // picked up from the queue by that loop.
                if (downloadJob == null || downloadJob?.isActive != true) {
                    downloadJob = scope.launch { drainQueue() }
                }
            }

            "com.telbetor.play.vault.CANCEL" -> {
                // CANCEL identifies the download by vault id, the SHA-256 hex, not by course and
                // video id.
                val vid = intent.getStringExtra("vault_id") ?: ""
                if (vid.isBlank()) return START_NOT_STICKY
                cancelledIds.add(vid)
                pendingQueue.removeAll { it.vaultId == vid }
                // Current in-flight download checks cancelledIds in its read loop
                if (currentVaultId != vid) {
                    // An entry that is not downloading right now is deleted at once, and its mark
                    // stays in cancelledIds until the same id is enqueued again. The in-flight
                    // entry is deleted by download itself.
                    VaultStore.deleteVault(applicationContext, vid)
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Runs on the IO dispatcher and handles requests in FIFO order, one per pass, until poll
     * returns null.
     */
    private suspend fun drainQueue() {
        while (true) {
            val req = pendingQueue.poll() ?: break
            // Covers a request marked as cancelled after it was polled-eligible. The mark is
            // consumed here.
            if (req.vaultId in cancelledIds) { cancelledIds.remove(req.vaultId); continue }
            try {
                // Set before download starts, so a CANCEL arriving now is treated as in-flight and
                // left to the read loop.
                currentVaultId = req.vaultId
                download(req)
            } catch (e: CancellationException) {
                // Coroutine cancellation, for example from onDestroy, is rethrown rather than
                // treated as a failure, so it skips the cleanup below and ends the drain.
                throw e
            } catch (e: Exception) {
                // Clean up partial artifacts
                VaultStore.getPartFile(applicationContext, req.vaultId).delete()
                VaultStore.getVaultFile(applicationContext, req.vaultId).delete()
                VaultKeys.preferences(applicationContext).edit().remove(req.vaultId).apply()
                VaultStore.deleteVault(applicationContext, req.vaultId)
            }
        }
        // The end is decided on the main thread, where onStartCommand queues requests: a request
        // queued after the loop found the queue empty gets a new drain, and stopSelf(lastStartId)
        // leaves a service that was started again running.
        withContext(Dispatchers.Main) {
            downloadJob = if (pendingQueue.isEmpty()) null else scope.launch { drainQueue() }
            if (downloadJob != null) return@withContext
            // Cleared only when no further drain was launched.
            currentVaultId = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Removes the ongoing progress notification. Completion notices use other ids and
                // remain.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
            stopSelf(lastStartId)
        }
    }

    /**
     * Blocking work on drainQueue's IO thread. Every failure is raised as an exception (error() or
     * IO), which drainQueue turns into cleanup.
     */
    private fun download(request: DownloadRequest) {
        val deviceId = VaultStore.getDeviceId(applicationContext)

        // The site cookies are sent with authorize, complete and the stream request. The value may
        // be null, in which case the stream request sends no Cookie header.
        val cookies = CookieManager.getInstance().getCookie(siteBase)

        // Reuses NOTIF_ID, so each call replaces the foreground notification instead of adding a
        // new one.
        fun notifProgress(msg: String, pct: Int, name: String, indeterminate: Boolean = false) {
            val n = buildNotification(msg, pct, name, indeterminate)
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, n)
        }

        // Falls back from series title to episode title to a fixed label.
        val notifName = request.seriesTitle.ifBlank { request.episodeTitle }.ifBlank { "Vídeo Vault Play" }
        notifProgress("Autorizando download…", 0, notifName, true)

        // Step 1: Authorize
        val authBody = JSONObject().apply {
            put("deviceId", deviceId)
            put("courseId", request.courseId)
            put("videoId", request.videoId)
            put("postId", request.postId)
            put("mediaType", request.mediaType)
            put("seriesTitle", request.seriesTitle)
            put("seasonLabel", request.seasonLabel)
            put("episodeTitle", request.episodeTitle)
            put("categoryName", request.categoryName)
            put("thumbUrl", request.posterUrl)
        }
        // A null response from postJson aborts the download with an exception.
        val auth = VaultStore.postJson(JSON_URL_AUTHORIZE, authBody, cookies, request.userAgent, deviceId, request.wpNonce)
            ?: error("Falha na autorização")

        val streamUrl = auth.optString("streamUrl")
        // Only an https URL is accepted, which also keeps the HttpsURLConnection cast below from
        // failing.
        if (!streamUrl.startsWith("https://")) error("Stream inválido")
        val duration = auth.optDouble("duration", 0.0)
        // Without licenseExpiresAt the default is now plus 14 days. 14L keeps the math in Long:
        // 14*24*60*60*1000 = 1,209,600,000 ms.
        val licenseExp = auth.optLong("licenseExpiresAt", System.currentTimeMillis() + 14L*24*60*60*1000)

        val convKey = ByteArray(32)
        VaultKeys.random.nextBytes(convKey)
        val convIv = ByteArray(16)
        VaultKeys.random.nextBytes(convIv)

        // Wrap key and IV with the keystore key (AES/GCM) and store them per vault id
        val plain = ByteArray(48)
        // Layout of the sealed plaintext: key in bytes 0–31, IV in bytes 32–47.
        System.arraycopy(convKey, 0, plain, 0, 32)
        System.arraycopy(convIv, 0, plain, 32, 16)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, VaultKeys.secretKey())
        // The GCM IV is generated by the cipher at init and stored in front of the ciphertext, so
        // a reader can split them. For example, a 12-byte IV plus 48 bytes sealed with a 16-byte
        // tag gives 76 stored bytes.
        val iv = c.iv
        val ct = c.doFinal(plain)
        val stored = ByteArray(iv.size + ct.size)
        System.arraycopy(iv, 0, stored, 0, iv.size)
        System.arraycopy(ct, 0, stored, iv.size, ct.size)
        val storedKeys = Base64.encodeToString(stored, Base64.NO_WRAP)
        // Saved before any stream data is written, so drainQueue's cleanup can remove it if a
        // later step fails.
        VaultKeys.preferences(applicationContext).edit().putString(request.vaultId, storedKeys).apply()
        plain.fill(0)

        // Offset 0L: the cipher starts at the beginning of the file.
        val encCipher = VaultKeys.createCipher(Cipher.ENCRYPT_MODE, convKey, convIv, 0L)
        convKey.fill(0)

        val partFile = VaultStore.getPartFile(applicationContext, request.vaultId)
        val outFile = VaultStore.getVaultFile(applicationContext, request.vaultId)
        // Removes a stale part file from an earlier attempt before writing anew.
        partFile.delete()

        val conn = URL(streamUrl).openConnection() as HttpsURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 45_000
            conn.setRequestProperty("User-Agent", request.userAgent)
            conn.setRequestProperty("Referer", "$siteBase/")
            if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)

            val code = conn.responseCode
            // A non-2xx status throws, so drainQueue removes what was prepared for this id.
            if (code !in 200..299) error("HTTP $code")

            // This is -1 when the server sends no length. Progress then stays at 0% with an
            // indeterminate bar.
            val total = conn.contentLengthLong
            var written = 0L
            var lastNotif = 0L

            conn.inputStream.use { inRaw ->
                CipherOutputStream(partFile.outputStream().buffered(65_536), encCipher).use { out ->
                    val buf = ByteArray(65_536)
                    while (true) {
                        // A cancel is only noticed between 64 KiB reads. It ends the read, and the
                        // cancellation check after the write removes the partial download, so
                        // drainQueue goes on with the next request.
                        if (request.vaultId in cancelledIds) break
                        val n = inRaw.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        written += n
                        val now = System.currentTimeMillis()
                        // Store updates and notifications are throttled to at most one per 700 ms
                        // rather than one per 64 KiB buffer.
                        if (now - lastNotif >= 700L) {
                            lastNotif = now
                            VaultStore.updateVault(applicationContext, request.vaultId, written, total, "downloading")
                            // For example, 5,000,000 of 20,000,000 bytes gives 25. min caps the
                            // value at 100 if more bytes arrive than the Content-Length stated.
                            val pct = if (total > 0L) kotlin.math.min((written * 100L / total).toInt(), 100) else 0
                            notifProgress("Baixando no cofre AES-256 ($pct%)", pct, notifName, indeterminate = total <= 0L)
                        }
                    }
                    // Closing the CipherOutputStream at the end of use finishes the cipher and
                    // writes its final block.
                    out.flush()
                }
            }
        } finally {
            // Runs on success and on exceptions alike.
            conn.disconnect()
        }

        // Verify cancellation hasn't fired post-write
        if (request.vaultId in cancelledIds) {
            cancelledIds.remove(request.vaultId)
            partFile.delete()
            VaultStore.deleteVault(applicationContext, request.vaultId)
            return
        }

        // Finalize: move part → vault file
        if (outFile.exists()) outFile.delete()
        // renameTo can fail, for example across file systems; the fallback copies over outFile and
        // then deletes the part file.
        if (!partFile.renameTo(outFile)) partFile.copyTo(outFile, true).also { partFile.delete() }

        // The length of the encrypted file on disk, which is what is stored and reported.
        val finalBytes = outFile.length()
        val existing = VaultStore.getVault(applicationContext, request.vaultId)
        // Keeps the existing entry's metadata and createdAt, replacing sizes, status and license
        // expiry. The server's duration is used only when positive, otherwise the earlier one is
        // kept.
        VaultStore.addVault(applicationContext, (existing ?: VaultEntry(
            id = request.vaultId, courseId = request.courseId, videoId = request.videoId,
            postId = request.postId, mediaType = request.mediaType,
            seriesTitle = request.seriesTitle,
            seasonLabel = request.seasonLabel,
            episodeTitle = request.episodeTitle,
            categoryName = request.categoryName, posterUrl = request.posterUrl,
            duration = duration, storedDuration = 0.0,
            bytesDone = finalBytes, fileBytes = finalBytes,
            status = "completed", licenseExpiresAt = licenseExp,
            createdAt = System.currentTimeMillis()
        )).copy(
            bytesDone = finalBytes, fileBytes = finalBytes,
            duration = if (duration > 0) duration else existing?.duration ?: 0.0,
            status = "completed", licenseExpiresAt = licenseExp
        ))

        // Report completion
        val completeBody = JSONObject().apply {
            put("deviceId", deviceId); put("vaultId", request.vaultId); put("fileBytes", finalBytes)
        }
        // The response is ignored, so a failed report does not undo a completed download.
        VaultStore.postJson(JSON_URL_COMPLETE, completeBody, cookies, request.userAgent, deviceId, request.wpNonce)

        // Completion notification
        val nmsg = getSystemService(NotificationManager::class.java) ?: return
        // Request code 72 differs from the 71 used by progress notifications, so the two
        // PendingIntents are kept apart.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("alcar_target_url", "$siteBase/meus-downloads/")
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            this, 72, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val doneNotif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_brand_a)
            .setContentTitle("Download concluído")
            .setContentText("$notifName pronto para assistir offline.")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The id varies with time so earlier completion notices stay visible. For example, millis
        // ending in 12345 give 14345; the range is 2000–101999.
        nmsg.notify((System.currentTimeMillis() % 100000).toInt() + 2000, doneNotif)
    }

    /**
     * Ongoing, alert-once progress notification on a 0–100 scale. Tapping it opens MainActivity at
     * the downloads page.
     */
    private fun buildNotification(
        title: String, progress: Int, contentLine: String, indeterminate: Boolean
    ): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("alcar_target_url", "$siteBase/meus-downloads/")
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            this, 71, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_brand_a)
            .setContentTitle(title)
            .setContentText(contentLine)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, indeterminate)
            .setContentIntent(pending)
            .build()
    }

    /**
     * Channels exist only from O onward. Once the channel exists, later calls return early without
     * touching it.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(channelId) != null) return
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.description = "Vault Play Mobile streaming offline downloads"
        nm.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Internal, so other code in the module can refer to the progress notification id.
         */
        internal const val NOTIF_ID = 4109
        private const val channelName = "Downloads Shield"
        private const val channelId = "alcar_vault_downloads"
        private const val siteBase = "https://vaultplay.example"
        /**
         * Both endpoints are built from siteBase.
         */
        private const val JSON_URL_AUTHORIZE = "$siteBase/wp-json/vaultplay-app/v1/downloads/authorize"
        private const val JSON_URL_COMPLETE = "$siteBase/wp-json/vaultplay-app/v1/downloads/complete"
    }

}
