package app.core

import com.telbetor.play.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that saves a data: URL download for the page. */
class DataUrlDownload(
    private val activity: MainActivity,
    private val url: String,
    private val fileName: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.decodeAndSaveFile(url, fileName)
}
