/*
 * Downloads an image over HTTPS on a worker thread and turns it into a small circular avatar with
 * an outline ring. fetch handles the network and decoding, then hands the decoded bitmap to
 * drawAvatar, which takes ownership of it and recycles it. Any failure ends as null.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class AvatarFetcher(private val imageUrl: String) {

    @Suppress("TooGenericExceptionCaught")
    @androidx.annotation.WorkerThread
    fun fetch(): Bitmap? {
        // Non-HTTPS URLs are rejected before connecting, because the cast to HttpsURLConnection
        // below sits outside the try and would throw for them.
        if (!imageUrl.startsWith("https://")) return null

        val conn = (URL(imageUrl).openConnection() as HttpsURLConnection)
        return try {
            conn.connectTimeout = 4000
            conn.readTimeout = 5000
            if (conn.responseCode != 200) return null

            // decodeStream returns null for data it cannot decode, which ends the call with null.
            val raw = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return null
            drawAvatar(raw)
        } catch (e: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun drawAvatar(raw: Bitmap): Bitmap {
        val size = 84
        val scaled = Bitmap.createScaledBitmap(raw, size, size, true)
        // createScaledBitmap can return the same object when the size already matches, so raw is
        // recycled only when a new bitmap was made.
        if (scaled !== raw) raw.recycle()

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val cx = size / 2f
        val cy = size / 2f
        val radius = cx

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // On the 84px canvas the image circle has radius 39, and the ring's 3px stroke at radius
        // 40 spans 38.5 to 41.5, which covers the image edge.
        canvas.drawCircle(cx, cy, radius - 3f, paint)

        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = Color.parseColor("#22C55E")
        }
        canvas.drawCircle(cx, cy, radius - 2f, ring)
        scaled.recycle()
        return output
    }
}
