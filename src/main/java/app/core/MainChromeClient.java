/*
 * Handles WebView chrome events by reading and writing fields on MainActivity: the progress bar,
 * the pending file-chooser callback, fullscreen custom-view state and the pending media permission
 * request. File and permission requests are stored on the activity and handed to its result
 * launchers, and a newer request cancels or denies the older one still waiting. Popup windows get
 * a fresh WebView, and fullscreen video swaps the main shell for a landscape container with hidden
 * system bars. Teardown of fullscreen is left to the activity's exitFullscreen. The activity's
 * late-initialized views must already be set, or these callbacks throw
 * UninitializedPropertyAccessException.
 */
package app.core;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.telbetor.play.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity mainActivity = this.activity;
        ProgressBar progressBar = mainActivity.progress;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        // The bar becomes determinate so the 0–100 value from WebView is shown as real progress.
        progressBar.setIndeterminate(false);
        ProgressBar progressBar2 = this.activity.progress;
        if (progressBar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        progressBar2.setProgress(newProgress);
        // At 100 or more the bar is hidden. No code in this class makes it visible again.
        if (newProgress >= 100) {
            ProgressBar progressBar3 = this.activity.progress;
            if (progressBar3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
                throw null;
            }
            progressBar3.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(valueCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        MainActivity mainActivity = this.activity;
        ValueCallback<Uri[]> previousCallback = mainActivity.filePathCallback;
        // Only one chooser may be pending. An earlier callback is answered with null, which its
        // page sees as a cancelled choice, before the new callback replaces it.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.filePathCallback = valueCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        Intrinsics.checkNotNullExpressionValue(acceptTypes, "getAcceptTypes(...)");
        ArrayList nonBlankTypes = new ArrayList();
        for (String acceptType : acceptTypes) {
            Intrinsics.checkNotNull(acceptType);
            if (!StringsKt.isBlank(acceptType)) {
                nonBlankTypes.add(acceptType);
            }
        }
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonBlankTypes, 10));
        for (Object obj : nonBlankTypes) {
            String str = (String) obj;
            Intrinsics.checkNotNull(str);
            String mimeType = "*/*";
            // Entries such as ".pdf" are file extensions; map them to a MIME type, falling back to any type
            if (str.startsWith(".")) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String extension = str.startsWith(".") ? str.substring(1) : str;
                String mimeTypeFromExtension = mimeTypeMap.getMimeTypeFromExtension(extension);
                if (mimeTypeFromExtension != null) {
                    mimeType = mimeTypeFromExtension;
                }
            } else {
                mimeType = str;
            }
            arrayList.add(mimeType);
        }
        // Duplicates are removed in first-seen order. For example, accept ".jpg" and "image/jpeg"
        // both map to "image/jpeg" and leave a single entry.
        List mimeTypes = CollectionsKt.toList(CollectionsKt.distinct(arrayList));
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeTypes.size() == 1 ? (String)CollectionsKt.single(mimeTypes) : "*/*");
        if (mimeTypes.size() > 1) {
            intent.putExtra("android.intent.extra.MIME_TYPES", (String[])mimeTypes.toArray(new String[0]));
        }
        // Multiple selection is allowed only for mode 1, which is
        // FileChooserParams.MODE_OPEN_MULTIPLE.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", fileChooserParams.getMode() == 1);
        try {
            // Returning true tells WebView the stored callback will be answered later, once the
            // result of fileChooserLauncher comes back.
            this.activity.fileChooserLauncher.launch(Intent.createChooser(intent, "Selecionar arquivo"));
            return true;
        } catch (ActivityNotFoundException unused) {
            this.activity.filePathCallback = null;
            return false;
        }
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(message, "resultMsg");
        Object obj = message.obj;
        // Only a WebViewTransport can carry the new window. Any other payload declines the popup
        // by returning false.
        WebView.WebViewTransport webViewTransport = obj instanceof WebView.WebViewTransport ? (WebView.WebViewTransport)obj : null;
        if (webViewTransport == null) {
            return false;
        }
        WebView nativeWebView = new WebView(this.activity);
        nativeWebView.setWebViewClient(new AppWebViewClient(this.activity, 1));
        // The transport must hold the new WebView before sendToTarget hands it back to the WebView
        // that opened the popup.
        webViewTransport.setWebView(nativeWebView);
        message.sendToTarget();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(customViewCallback, "callback");
        MainActivity mainActivity = this.activity;
        // Only one custom view is shown at a time. A second request is dismissed at once through
        // its own callback, and the current one stays.
        if (mainActivity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        mainActivity.customView = view;
        mainActivity.customViewCallback = customViewCallback;
        // The current orientation is saved on the activity before the switch to landscape below.
        mainActivity.originalOrientation = mainActivity.getRequestedOrientation();
        ViewGroup viewGroup = mainActivity.fullscreenContainer;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fullscreenContainer");
            throw null;
        }
        // -1 is MATCH_PARENT in both directions, so the video fills the container.
        viewGroup.addView(view, new FrameLayout.LayoutParams(-1, -1));
        View view2 = mainActivity.fullscreenContainer;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fullscreenContainer");
            throw null;
        }
        view2.setVisibility(View.VISIBLE);
        View view3 = mainActivity.mainShell;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainShell");
            throw null;
        }
        view3.setVisibility(View.GONE);
        // Sensor landscape lets the video follow either landscape direction of the device.
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Window window = mainActivity.getWindow();
        View view4 = mainActivity.root;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // The window's insets controller (which picks its variant by API level) hides the system
        // bars for the root view; they come back with a swipe.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, view4);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // This call comes after customView has been stored and the container is shown, so the
        // activity sees the fullscreen state when it runs.
        mainActivity.updateKeepScreenOn();
        View view5 = mainActivity.fullscreenContainer;
        if (view5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fullscreenContainer");
            throw null;
        }
        // Posting queues the task on the UI thread to run after the container's pending layout
        // work.
        view5.post(new MainActivityTask(mainActivity, 7));
    }

    @Override
    public void onHideCustomView() {
        this.activity.exitFullscreen();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return this.activity.defaultVideoPoster.getValue();
    }

    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        Intrinsics.checkNotNullParameter(permissionRequest, "request");
        Uri originUri = permissionRequest.getOrigin();
        // A request with no origin, or with an origin that UrlPolicy.isAppUrl rejects, is denied
        // outright.
        if (originUri == null || !UrlPolicy.isAppUrl(originUri)) {
            permissionRequest.deny();
            return;
        }
        String[] resources = permissionRequest.getResources();
        Intrinsics.checkNotNullParameter(resources, "array");
        ArrayList arrayList = new ArrayList();
        // Only camera and microphone map to runtime permissions. Other resources add nothing here,
        // but they are still granted with the rest when nothing is missing.
        for (String str : resources) {
            if (Intrinsics.areEqual(str, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                // A result other than 0 (PERMISSION_GRANTED) marks that permission as missing.
                if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != 0) {
                    arrayList.add(Manifest.permission.CAMERA);
                }
            } else if (Intrinsics.areEqual(str, PermissionRequest.RESOURCE_AUDIO_CAPTURE) && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) != 0) {
                arrayList.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // Example: with video and audio requested, camera granted and microphone not, the list is
        // [RECORD_AUDIO] and the request waits. With both granted, it is granted at once.
        if (arrayList.isEmpty()) {
            permissionRequest.grant(permissionRequest.getResources());
            return;
        }
        MainActivity mainActivity = this.activity;
        PermissionRequest pendingRequest = mainActivity.permissionRequest;
        // Only one request may wait. An older request still stored is denied before the new one
        // replaces it.
        if (pendingRequest != null) {
            pendingRequest.deny();
        }
        mainActivity.permissionRequest = permissionRequest;
        Object[] array = arrayList.toArray(new String[0]);
        // The missing permissions go to mediaPermissionLauncher, and the stored request waits
        // for its result.
        this.activity.mediaPermissionLauncher.launch((String[])array);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        Intrinsics.checkNotNullParameter(permissionRequest, "request");
        PermissionRequest pendingRequest = this.activity.permissionRequest;
        // The stored request is cleared only when it is the same object that was canceled, so a
        // newer pending request is kept.
        if (pendingRequest == permissionRequest) {
            this.activity.permissionRequest = null;
        }
    }
}
