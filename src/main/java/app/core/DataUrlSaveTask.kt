/*
 * Splits the URL at its first comma, decodes the part after it, and writes the bytes through
 * MediaStore on Android 10 and later, or into the public Downloads folder before that; any
 * exception yields false.
 */
package app.core

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.File

/** Decodes a data: URL and saves it under Downloads; save() is true on success. */
class DataUrlSaveTask(private val context: Context, private val dataUrl: String, private val fileName: String) {
    @androidx.annotation.WorkerThread
    fun save(): Boolean = runCatching {
        val comma = dataUrl.indexOf(',')
        // A URL with no comma, or one that starts with a comma, fails here and save returns false.
        require(comma > 0)
        // Index 5 skips a leading data: prefix, so data:image/png;base64,AAA gives the header
        // image/png;base64.
        val header = dataUrl.substring(5, comma)
        val payload = dataUrl.substring(comma + 1)
        val bytes = if (header.endsWith(";base64")) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            android.net.Uri.decode(payload).toByteArray(Charsets.UTF_8)
        }
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                // The type is the header text before its first semicolon; a blank type becomes
                // application/octet-stream.
                put(MediaStore.MediaColumns.MIME_TYPE, header.substringBefore(';').ifBlank { "application/octet-stream" })
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            File(dir, fileName).writeBytes(bytes)
        }
        true
    }.getOrDefault(false)
}
