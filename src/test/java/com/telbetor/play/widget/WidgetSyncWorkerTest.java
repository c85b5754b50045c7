/*
 * Robolectric tests that run WidgetSyncWorker directly against StubServer. Each test seeds
 * credentials, either a saved device token or a login cookie, then checks what the worker did: the
 * notifications and channels it posted, the widget data it saved and the widgets it redrew. setUp
 * starts and resets the server before each test and grants POST_NOTIFICATIONS so posting is
 * allowed. It also keeps shadows of the widget manager and the notification manager for the
 * assertions. Widgets are created before sync() so that the worker has ids to redraw.
 */
package com.telbetor.play.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.core.PreferenceStore;
import app.core.WidgetDataStore;
import app.stubs.StubServer;

import com.telbetor.play.MainActivity;
import com.telbetor.play.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** WidgetSyncWorker.doWork against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSyncWorkerTest {
    /**
     * The user id that the server's token, notifications, unread count and online list are keyed
     * to in these tests.
     */
    private static final int ANA = 7;
    private Application app;
    private StubServer server;
    private ShadowAppWidgetManager widgets;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        server.reset();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void storeToken(String token) {
        // commit writes synchronously, so the "device_token" value is stored before the worker
        // reads it.
        new PreferenceStore(app).getPreferences().edit().putString("device_token", token).commit();
    }

    private ListenableWorker.Result sync() throws Exception {
        // Builds the worker outside the WorkManager queue, so its network constraint is not
        // applied, and blocks until doWork returns its Result.
        return TestListenableWorkerBuilder.from(app, WidgetSyncWorker.class).build().startWork().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("alcar_target_url");
    }

    private static int alertId(String key) {
        // Must number alerts the way the worker does, since notifications are looked up by this
        // id. The mask makes the hash non-negative, and the floor keeps every alert id at 5000 or
        // more, clear of the summary id 4101.
        return Math.max(5000, key.hashCode() & 0x7fffffff);
    }

    @Test
    public void syncSavesDataNotifiesAndRedrawsBothWidgetsWithAvatars() throws Exception {
        storeToken(server.issueToken(ANA));
        server.addNotification(ANA, "order-77", "https://shop.example/pedido/77", "Compra aprovada", "Pedido 77 pago");
        // An empty key and a javascript: link: the trophy assertions below show that this link is
        // replaced by the portal's account page.
        server.addNotification(ANA, "", "javascript:alert(1)", "Novo troféu", "Você ganhou um troféu");
        server.setUnread(ANA, 3);
        for (int id = 21; id <= 25; id++) server.addUser("m" + id, "x", id, "Membro " + id);
        server.setOnline(ANA, 12, 21, 22, 23, 24, 25); // Ana herself is left out by the server: six others
        View status = widgets.getViewFor(widgets.createWidget(AlcarStatusWidget.class, R.layout.widget_status));
        View online = widgets.getViewFor(widgets.createWidget(AlcarOnlineWidget.class, R.layout.widget_online));

        // The widgets already exist, so the worker's redraw reaches both drawn views checked
        // below.
        assertEquals(ListenableWorker.Result.success(), sync());

        // One notification per alert plus the summary; the empty key hashes to 0 and is raised to 5000.
        assertEquals(3, notifications.size());
        Notification paid = notifications.getNotification(alertId("order-77"));
        assertEquals("Compra aprovada", paid.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("alcar_purchases", paid.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("alcar_purchases"));
        assertEquals("https://shop.example/pedido/77", target(paid));
        Notification trophy = notifications.getNotification(5000);
        assertEquals("Novo troféu", trophy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://portal.example/minha-conta/", target(trophy));
        Notification summary = notifications.getNotification(4101);
        // The summary counts the 3 unread alerts set on the server. Its fixed id 4101 lies below
        // the 5000 floor used for alerts.
        assertEquals("3 novas atividades na Vela Prime", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("alcar_messages", summary.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("alcar_messages"));
        // Each notification opens its own page in the portal screen.
        assertEquals("https://portal.example/bate-papo/", target(summary));
        for (Notification n : new Notification[] {paid, trophy, summary}) {
            // Launches MainActivity with each notification's saved intent and requires its web
            // view to load exactly that target.
            MainActivity page = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            assertEquals(target(n), shadowOf(page.webView).getLastLoadedUrl());
        }

        assertEquals("Ana Souza", text(status, R.id.wStatusName));
        assertEquals("3 alertas não lidos", text(status, R.id.wStatusUnread));
        // Six users are online but only five slots exist, and the count shown is five. The slots
        // take ids 12, 21, 22, 23 and 24 in order, so user 12 (Bruno Lima) is first, Membro 24 is
        // fifth and user 25 is left out.
        assertEquals("Online agora · 5", text(online, R.id.wOnlineTitle));
        assertEquals("Bruno Lima", text(online, R.id.wMem1Name));
        assertEquals("Membro 24", text(online, R.id.wMem5Name));
        for (int slot = 0; slot < 5; slot++) {
            assertEquals(View.VISIBLE, online.findViewById(AlcarOnlineWidget.memberIds[slot]).getVisibility());
            ImageView img = online.findViewById(AlcarOnlineWidget.memberImageIds[slot]);
            assertTrue(img.getDrawable() instanceof BitmapDrawable);
            // Every slot holds a decoded bitmap 84 pixels wide, which shows that each avatar was
            // fetched and drawn rather than left as a placeholder.
            assertEquals(84, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        }
        // The server logs each request as method, host and path, then the status; this entry shows
        // the avatar for user 12 was fetched.
        assertTrue(server.requests().contains("GET app.example/wp-content/avatars/12.png -> 200"));

        // Saved: a widget added now draws the synced data without a network call.
        View added = widgets.getViewFor(widgets.createWidget(AlcarStatusWidget.class, R.layout.widget_status));
        assertEquals("Ana Souza", text(added, R.id.wStatusName));
    }

    @Test
    public void unreadSummaryIsPostedOnlyWhenTheCountRose() throws Exception {
        storeToken(server.issueToken(ANA));
        server.setUnread(ANA, 2);
        assertEquals(ListenableWorker.Result.success(), sync());
        assertNotNull(notifications.getNotification(4101));

        // The user dismisses it; the count has not risen since, so it is not posted again.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The unread count is still 2, not higher than at the first run, so nothing is posted.
        // After cancelAll, a null lookup proves that no new summary was posted.
        assertEquals(ListenableWorker.Result.success(), sync());
        assertNull(notifications.getNotification(4101));
    }

    @Test
    public void theLoginCookieAloneIsEnough() throws Exception {
        // A cookie for the app host and no saved token: the worker must resolve the user from the
        // cookie alone.
        CookieManager.getInstance().setCookie("https://app.example", server.loginCookie("ana"));
        assertEquals(ListenableWorker.Result.success(), sync());
        assertEquals("Ana Souza", WidgetDataStore.loadWidgetData(app).getUserName());
    }

    @Test
    public void withoutUsableCredentialsTheSyncFailsAndTouchesNothing() throws Exception {
        // The server holds alerts for Ana, but no credentials are stored, so none of this may
        // reach the device.
        server.addNotification(ANA, "order-1", "https://shop.example/pedido/1", "Compra", "Pedido 1");
        server.setUnread(ANA, 1);
        View status = widgets.getViewFor(widgets.createWidget(AlcarStatusWidget.class, R.layout.widget_status));

        // No token and no cookie: nothing is asked of the server.
        assertEquals(ListenableWorker.Result.failure(), sync());
        assertTrue(server.requests().isEmpty());

        // A token the server does not know is refused (401).
        storeToken("aa1_unknown");
        assertEquals(ListenableWorker.Result.failure(), sync());
        // Exactly one request was made: the refused one, after which the worker made no further
        // calls.
        assertEquals(1, server.requests().size());

        assertEquals(0, notifications.size());
        // Neither failed run saved anything, so loadWidgetData gives null and the widget keeps its
        // log-in prompt.
        assertNull(WidgetDataStore.loadWidgetData(app));
        assertEquals("Entre no app para ver seus alertas", text(status, R.id.wStatusUnread));
    }
}
