/*
 * Checks under Robolectric that the app starts as Android would start it. The application object
 * must be an AlcarApplication. The package's launch intent, run through a full activity setup,
 * must leave the WebView on the portal root with the app's chrome and page clients installed.
 */
package com.telbetor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.core.AppWebViewClient;
import app.core.MainChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app starts as Android starts it: the manifest's Application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsThePortal() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlcarApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telbetor.play");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("https://portal.example/", webView.getLastLoadedUrl());
        assertTrue(webView.getWebChromeClient() instanceof MainChromeClient);
        assertTrue(webView.getWebViewClient() instanceof AppWebViewClient);
        // The launch overlay is still visible because no onPageFinished callback runs in this
        // test; MainActivityTest shows that callback hiding it.
        assertEquals(View.VISIBLE, activity.launchOverlay.getVisibility());
    }
}
