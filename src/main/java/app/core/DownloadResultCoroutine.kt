package app.core

import com.telbetor.play.MainActivity
import com.telbetor.play.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
Saves the downloaded file off the main thread and shows whether it worked.
 */
suspend fun MainActivity.decodeAndSaveFile(
    dataUrl: String,
    fileName: String
) {
    // The boolean result returns to the caller's context, so the snackbar is shown there.
    withContext(Dispatchers.IO) {
        DataUrlSaveTask(
            this@decodeAndSaveFile,
            dataUrl,
            fileName
        ).save()
    }.let { result ->
        val toastText = if (result) {
            R.string.download_saved
        } else {
            R.string.download_failed
        }

        // false: both outcomes use the non-warning style.
        showSnackbar(toastText, false)
    }
}
