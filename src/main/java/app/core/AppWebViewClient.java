package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telbetor.play.MainActivity;

/**
 * Keeps app and payment pages in the WebView and opens any other link outside the app. Mode 0 is
 * the main WebView; mode 1 is a pop-up window's, which hands its page to the main WebView (or
 * outside) and leaves the main screen's state alone.
 */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final int mode;

    public AppWebViewClient(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (UrlPolicy.isAppUrl(uri) || UrlPolicy.isPaymentUrl(uri) || UrlPolicy.isMainSite(uri)) {
            if (mode == 0) {
                return false;
            }
            activity.openInWebView(uri.toString());
            return true;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // No app can open the link; it is dropped.
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mode == 0) {
            UrlPolicy.applySecureFlag(activity.getWindow(), url);
            new MainActivityTask(activity, 4).run();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mode == 0) {
            new MainActivityTask(activity, 1).run();
            new MainActivityTask(activity, 2).run();
        }
    }
}
