package app.core

import org.json.JSONObject

/**
 * One video kept in the offline vault, in the order VaultDownloadService builds it. Java callers
 * read the properties as fields.
 */
data class VaultEntry(
    @JvmField val id: String,
    @JvmField val courseId: String,
    @JvmField val videoId: String,
    @JvmField val postId: Long,
    @JvmField val mediaType: String,
    @JvmField val seriesTitle: String,
    @JvmField val seasonLabel: String,
    @JvmField val episodeTitle: String,
    @JvmField val categoryName: String,
    @JvmField val posterUrl: String,
    @JvmField val duration: Double,
    @JvmField val storedDuration: Double,
    @JvmField val bytesDone: Long,
    @JvmField val fileBytes: Long,
    @JvmField val status: String,
    @JvmField val licenseExpiresAt: Long,
    @JvmField val createdAt: Long
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("courseId", courseId).put("videoId", videoId).put("postId", postId)
        .put("mediaType", mediaType).put("seriesTitle", seriesTitle).put("seasonLabel", seasonLabel)
        .put("episodeTitle", episodeTitle).put("categoryName", categoryName).put("posterUrl", posterUrl)
        .put("duration", duration).put("storedDuration", storedDuration).put("bytesDone", bytesDone)
        .put("fileBytes", fileBytes).put("status", status).put("licenseExpiresAt", licenseExpiresAt)
        .put("createdAt", createdAt)

    companion object {
        /**
         * Java form of copy for the duration, storedDuration, bytesDone, fileBytes, status and
         * licenseExpiresAt properties: a set bit in mask (bit i is the i-th property) keeps the
         * entry's own value, a clear bit takes the argument.
         */
        @JvmStatic
        fun copy(
            entry: VaultEntry, duration: Double, storedDuration: Double, bytesDone: Long,
            fileBytes: Long, status: String?, licenseExpiresAt: Long, mask: Int
        ): VaultEntry = entry.copy(
            duration = if (mask and (1 shl 10) != 0) entry.duration else duration,
            storedDuration = if (mask and (1 shl 11) != 0) entry.storedDuration else storedDuration,
            bytesDone = if (mask and (1 shl 12) != 0) entry.bytesDone else bytesDone,
            fileBytes = if (mask and (1 shl 13) != 0) entry.fileBytes else fileBytes,
            status = if (mask and (1 shl 14) != 0) entry.status else status!!,
            licenseExpiresAt = if (mask and (1 shl 15) != 0) entry.licenseExpiresAt else licenseExpiresAt
        )
    }
}

fun toVaultEntry(json: JSONObject): VaultEntry = VaultEntry(
    id = json.optString("id"),
    courseId = json.optString("courseId"),
    videoId = json.optString("videoId"),
    postId = json.optLong("postId"),
    mediaType = json.optString("mediaType", "series"),
    seriesTitle = json.optString("seriesTitle"),
    seasonLabel = json.optString("seasonLabel"),
    episodeTitle = json.optString("episodeTitle"),
    categoryName = json.optString("categoryName"),
    posterUrl = json.optString("posterUrl"),
    duration = json.optDouble("duration", 0.0),
    storedDuration = json.optDouble("storedDuration", 0.0),
    bytesDone = json.optLong("bytesDone"),
    fileBytes = json.optLong("fileBytes"),
    status = json.optString("status"),
    licenseExpiresAt = json.optLong("licenseExpiresAt"),
    createdAt = json.optLong("createdAt")
)
