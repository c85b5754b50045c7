package app.core

/** One queued vault download, as VaultDownloadService reads it from its ENQUEUE intent. */
data class DownloadRequest(
    val vaultId: String,
    val courseId: String,
    val videoId: String,
    val postId: Long,
    val mediaType: String,
    val seriesTitle: String,
    val seasonLabel: String,
    val episodeTitle: String,
    val categoryName: String,
    val posterUrl: String,
    val wpNonce: String,
    val userAgent: String
)
