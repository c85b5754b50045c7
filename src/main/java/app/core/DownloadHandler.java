package app.core;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.telbetor.play.MainActivity;
import com.telbetor.play.R;

public final class DownloadHandler implements DownloadListener {

	public final MainActivity activity;

	public DownloadHandler(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override // android.webkit.DownloadListener
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		NullChecks.checkNotNull(url);
		if (TextChecks.startsWith(url, "data:")) {
			MainActivity mainActivity = this.activity;
			String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
			NullChecks.checkResult(guessFileName, "guessFileName(...)");
			// Data URLs are saved by a coroutine in the activity's lifecycle scope.
			CoroutineLauncher.launch(ScopeProvider.scopeOf(mainActivity), null, new DataUrlDownload(mainActivity, url, guessFileName, null), 3);
			return;
		}
		if (TextChecks.startsWith(url, "https://")) {
			NullChecks.checkNotNull(userAgent);
			MainActivity mainActivity2 = this.activity;
			mainActivity2.getClass();
			try {
				// Everything from guessing the name to enqueueing is in one try, so any failure
				// shows the failure message instead of crashing.
				String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
				String cookie = CookieManager.getInstance().getCookie(url);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setTitle(fileName);
				request.setDescription("Stream Player");
				// 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED: the notification stays after the
				// download completes.
				request.setNotificationVisibility(1);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				if (mimeType != null && !BlankChecks.isBlank(mimeType)) {
					request.setMimeType(mimeType);
				}
				// The cookies and user agent are copied so the download request carries the same
				// session as the page that offered it.
				if (cookie != null && !BlankChecks.isBlank(cookie)) {
					request.addRequestHeader("Cookie", cookie);
				}
				request.addRequestHeader("User-Agent", userAgent);
				mainActivity2.getSystemService(DownloadManager.class).enqueue(request);
				mainActivity2.showMessage(R.string.download_started, false);
			} catch (Throwable unused) {
				mainActivity2.showMessage(R.string.download_failed, false);
			}
		}
	}
}
