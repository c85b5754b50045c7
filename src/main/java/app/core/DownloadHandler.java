/*
 * Handles WebView download requests for the main activity, choosing the path by the URL's scheme.
 * data: URLs go to a DataUrlDownload coroutine launched in the activity's lifecycle scope. https
 * URLs become system DownloadManager requests saved in the public Downloads folder, carrying the
 * WebView's cookies and user agent. The user sees a snackbar for success or failure. URLs with any
 * other scheme are ignored.
 */
package app.core;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import androidx.lifecycle.LifecycleOwnerKt;

import com.telbetor.play.MainActivity;
import com.telbetor.play.R;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class DownloadHandler implements DownloadListener {

	public final MainActivity activity;

	public DownloadHandler(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override // android.webkit.DownloadListener
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		// A null url throws here, before any scheme check.
		Intrinsics.checkNotNull(url);
		if (url.startsWith("data:")) {
			MainActivity mainActivity = this.activity;
			// The file name is guessed from the URL, the Content-Disposition header and the mime
			// type.
			String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
			Intrinsics.checkNotNullExpressionValue(guessFileName, "guessFileName(...)");
			// Data URLs are saved by a coroutine in the activity's lifecycle scope.
			BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DataUrlDownload(mainActivity, url, guessFileName));
			return;
		}
		if (url.startsWith("https://")) {
			// The user agent is required only on the https path, where it is sent as a request
			// header.
			Intrinsics.checkNotNull(userAgent);
			MainActivity mainActivity2 = this.activity;
			mainActivity2.getClass();
			try {
				String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
				String cookie = CookieManager.getInstance().getCookie(url);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setTitle(fileName);
				request.setDescription("Stream Player");
				// Visibility 1 keeps the notification shown while the download runs and after it
				// completes.
				request.setNotificationVisibility(1);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				// A null or blank mime type is not set on the request.
				if (mimeType != null && !StringsKt.isBlank(mimeType)) {
					request.setMimeType(mimeType);
				}
				// Forwarding the WebView's cookies lets the download carry the same session as the
				// page that started it.
				if (cookie != null && !StringsKt.isBlank(cookie)) {
					request.addRequestHeader("Cookie", cookie);
				}
				request.addRequestHeader("User-Agent", userAgent);
				mainActivity2.getSystemService(DownloadManager.class).enqueue(request);
				mainActivity2.showSnackbar(R.string.download_started, false);
			} catch (Throwable unused) {
				mainActivity2.showSnackbar(R.string.download_failed, false);
			}
		}
	}
}
