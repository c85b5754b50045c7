/*
 * Robolectric tests for VaultDownloadService, driven by ENQUEUE intents through onStartCommand
 * and, from the page, by the MainActivity bridge's queue and cancel calls. Each test starts and
 * resets StubServer, installs the keystore stub and creates the service. awaitStopped then polls
 * until the service stops itself, idling the main looper between checks while the work runs in the
 * background. Outcomes are checked in VaultStore entries, the encrypted files under alcar_vault,
 * VaultKeys preferences, the server's completion records and the completion notifications. Files
 * are read back through VaultDataSourceFactory, as the player reads them.
 */
package com.telbetor.play.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.core.EncryptedVaultDataSource;
import app.core.VaultDataSourceFactory;
import app.core.VaultEntry;
import app.core.VaultKeys;
import app.core.VaultStore;
import app.stubs.AndroidKeyStoreStub;
import app.stubs.StubServer;

import com.telbetor.play.MainActivity;

/** VaultDownloadService ENQUEUE / CANCEL against the stand-in vaultplay server. */
@RunWith(RobolectricTestRunner.class)
public class VaultDownloadServiceTest {
    /**
     * Milliseconds in a day, used for the licence window.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Kept so tearDown can destroy the service after each test.
     */
    private ServiceController<VaultDownloadService> controller;
    private VaultDownloadService service;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        AndroidKeyStoreStub.install();
        controller = Robolectric.buildService(VaultDownloadService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void enqueueDownloadsEncryptsAndCompletesTwoVideos() throws Exception {
        // before and after bracket the run, so a licence set during it must expire within 30 days
        // of that window.
        long before = System.currentTimeMillis();
        // Two enqueues with distinct start ids; the service must handle both before stopping
        // itself.
        service.onStartCommand(enqueue("101", "1001"), 0, 1);
        service.onStartCommand(enqueue("101", "1002"), 0, 2);
        awaitStopped();
        long after = System.currentTimeMillis();

        for (String video : new String[] {"1001", "1002"}) {
            // Ids are recomputed from course and video, the same way the stored file names are
            // formed.
            String id = vaultId("101", video);
            byte[] media = server.mediaBytes("101", video);
            VaultEntry entry = VaultStore.getVault(app, id);
            assertEquals("completed", entry.status);
            assertEquals(media.length, entry.fileBytes);
            assertEquals(video.equals("1001") ? 42.5 : 63.0, entry.duration, 0);
            assertTrue(entry.licenseExpiresAt >= before + 30 * DAY && entry.licenseExpiresAt <= after + 30 * DAY);
            File file = new File(app.getFilesDir(), "alcar_vault/" + id + ".avlt");
            byte[] stored = Files.readAllBytes(file.toPath());
            assertEquals(media.length, stored.length);
            // The file has the media's length but different bytes, so encryption adds no header or
            // padding.
            assertFalse(Arrays.equals(media, stored));
            assertArrayEquals(media, decrypt(id, 0));
            int middle = media.length / 2 + 5;
            // Decrypting from an offset just past the middle checks random access: it must yield
            // exactly the tail of the media.
            assertArrayEquals(Arrays.copyOfRange(media, middle, media.length), decrypt(id, middle));
            // The server must record the completion with the full byte count.
            assertEquals(Long.valueOf(media.length), server.completions().get(id));
        }
        assertEquals(Arrays.asList("Série 1001 pronto para assistir offline.", "Série 1002 pronto para assistir offline."),
                doneTexts());
        // The completion notification opens the downloads page in the portal screen.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Download concluído".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The notification's saved intent launches MainActivity, which must load the downloads
        // page.
        MainActivity page = Robolectric.buildActivity(MainActivity.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        assertEquals("https://vaultplay.example/meus-downloads/", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void refusedAuthorizeLeavesNoEntryFileOrKey() throws Exception {
        // The server refuses authorization for video 999 with 404.
        service.onStartCommand(enqueue("101", "999"), 0, 1);
        awaitStopped();

        assertTrue(VaultStore.getVaults(app).isEmpty());
        // list() returns null for a missing directory, so this also needs the vault directory to
        // exist and be empty.
        assertEquals(0, VaultStore.INSTANCE.getVaultDir(app).list().length);
        assertTrue(VaultKeys.preferences(app).getAll().isEmpty());
        assertTrue(server.requests().contains("POST vaultplay.example/wp-json/vaultplay-app/v1/downloads/authorize -> 404"));
        assertTrue(server.completions().isEmpty());
        assertTrue(doneTexts().isEmpty());
    }

    @Test
    public void enqueueWithBlankIdOrOfACompletedVideoDoesNothing() {
        // A blank course id or an empty video id is dropped before any work: no entry and no
        // foreground notification.
        service.onStartCommand(enqueue(" ", "1001"), 0, 1);
        service.onStartCommand(enqueue("101", ""), 0, 2);
        assertTrue(VaultStore.getVaults(app).isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());

        String id = vaultId("101", "1001");
        // Enqueuing a video that already has a completed entry must leave the store as it was and
        // start no foreground work.
        VaultEntry done = new VaultEntry(id, "101", "1001", 5L, "series", "Série", "T1", "Ep", "", "", 42.5, 30.0,
                300_001L, 300_001L, "completed", 0L, 1L);
        VaultStore.INSTANCE.addVault(app, done);
        service.onStartCommand(enqueue("101", "1001"), 0, 3);
        assertEquals(Arrays.asList(done), VaultStore.getVaults(app));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadLeftByAStoppedServiceIsRequestedAgain() throws Exception {
        String id = vaultId("101", "1001");
        // This entry is left downloading at 65 536 of 300 001 bytes; a new enqueue must finish it
        // rather than skip it as present.
        VaultStore.INSTANCE.addVault(app, new VaultEntry(id, "101", "1001", 77L, "series", "Série 1001", "", "Ep", "", "",
                0.0, 0.0, 65_536L, 300_001L, "downloading", 0L, 1L));
        service.onStartCommand(enqueue("101", "1001"), 0, 1);
        awaitStopped();
        assertEquals("completed", VaultStore.getVault(app, id).status);
    }

    @Test
    public void thePageCancelsAQueuedAndTheInFlightDownloadThroughTheBridge() throws Exception {
        // 48 MiB of zeros, large enough to still be transferring when the cancel arrives.
        server.addMedia("101", "big", new byte[48 << 20], 10.0);
        // The big body stops after its first MiB until the cancel is delivered, so the cancel always
        // comes between two reads.
        server.holdMedia(1 << 20);
        String big = vaultId("101", "big"), queued = vaultId("101", "1002");
        // After setup the activity exposes the AlcarApp JavaScript interface, which the test calls
        // as the page would.
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(page.webView).getJavascriptInterface("AlcarApp");
        for (String video : new String[] {"big", "1001", "1002"}) {
            // Queued as big, 1001, 1002, so 1002 is still waiting when it is cancelled.
            bridge.queueVaultDownload("{\"courseId\":\"101\",\"videoId\":\"" + video + "\",\"wpNonce\":\"n1\"}");
        }
        // The bridge reaches the service through started intents, which are delivered next by
        // hand.
        bridge.cancelVaultDownload("{\"vaultId\":\"" + queued + "\"}");
        deliverStartedIntents();
        assertNull(VaultStore.getVault(app, queued));
        long end = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s until big is mid-transfer, so the second cancel hits an in-flight
        // download.
        while (!"downloading".equals(VaultStore.getVault(app, big).status) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        bridge.cancelVaultDownload("{\"vaultId\":\"" + big + "\"}");
        deliverStartedIntents();
        // Released only after the cancel is delivered, so the service can finish the rest of the
        // queue and stop.
        server.releaseMedia();
        awaitStopped();

        assertNull(VaultStore.getVault(app, big));
        assertNull(VaultStore.getVault(app, queued));
        String done = vaultId("101", "1001");
        assertEquals("completed", VaultStore.getVault(app, done).status);
        // Only 1001 survives: one file, one key and one server completion.
        assertEquals(Arrays.asList(done + ".avlt"), Arrays.asList(VaultStore.INSTANCE.getVaultDir(app).list()));
        assertEquals(Collections.singleton(done), VaultKeys.preferences(app).getAll().keySet());
        assertEquals(Collections.singleton(done), server.completions().keySet());
        shadowOf(Looper.getMainLooper()).idle();
        // The last script sent to the page must carry the vault map, listing only the finished
        // entry.
        String vaultMap = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertTrue(vaultMap, vaultMap.contains(done) && !vaultMap.contains(big) && !vaultMap.contains(queued));
    }

    /** Hands the intents that the app started (as Android would) to the running service. */
    private void deliverStartedIntents() {
        // Idles first so services started by posted main-thread work are recorded. Every intent is
        // then passed with start id 1 until none remain.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void expiredLicenceMakesTheDataSourceRefuse() throws Exception {
        // A negative licence length makes the licence already expired. The download still
        // completes, but opening the item must fail.
        server.setLicenseDays(-1);
        service.onStartCommand(enqueue("101", "1001"), 0, 1);
        awaitStopped();
        String id = vaultId("101", "1001");
        assertEquals("completed", VaultStore.getVault(app, id).status);
        try {
            decrypt(id, 0);
            fail("opened an expired item");
        } catch (IOException e) {
            assertEquals("Licença offline expirada. Conecte-se à internet para renovar.", e.getMessage());
        }
    }

    /**
     * The series title includes the video id, which is how the completion texts tell the two
     * videos apart.
     */
    private static Intent enqueue(String course, String video) {
        return new Intent("com.telbetor.play.vault.ENQUEUE")
                .putExtra("course_id", course).putExtra("video_id", video).putExtra("post_id", 77L)
                .putExtra("media_type", "series").putExtra("series_title", "Série " + video)
                .putExtra("episode_title", "Ep").putExtra("wp_nonce", "n1").putExtra("user_agent", "UA/1");
    }

    /**
     * Lowercase hex SHA-256 of "course:video", for example of "101:1001" for course 101 and video
     * 1001.
     */
    private static String vaultId(String course, String video) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((course + ":" + video).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each time so posted callbacks run
     * and the service can stop itself.
     */
    private void awaitStopped() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) fail("download did not finish");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Reads a vault item as the player does: a data source from its factory at alcarvault://id. */
    private byte[] decrypt(String id, long position) throws IOException {
        // The factory must produce the encrypted source for a vault id. Reads go in 7000-byte
        // chunks until end of input.
        DataSource source = new VaultDataSourceFactory(app, id).createDataSource();
        assertTrue(source instanceof EncryptedVaultDataSource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // setPosition starts decryption at that byte instead of reading from the start.
            source.open(new DataSpec.Builder().setUri(Uri.parse("alcarvault://" + id)).setPosition(position).build());
            byte[] buffer = new byte[7000];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
        } finally {
            // Closed in finally so the file is released even when open throws, as in the
            // expired-licence test.
            source.close();
        }
        return out.toByteArray();
    }

    /**
     * Collects the text of every notification titled Download concluído and sorts it, so the order
     * of arrival does not matter.
     */
    private List<String> doneTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Download concluído".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        texts.sort(null);
        return texts;
    }
}
