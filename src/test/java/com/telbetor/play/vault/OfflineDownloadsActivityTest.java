/*
 * Robolectric tests for the offline downloads screen: rendering completed vault entries grouped by
 * title, filtering with category tabs, opening an entry in the native player, closing the screen,
 * and reaching it from the action shown after MainActivity queues a download. setUp saves six
 * entries through VaultStore, four completed and two not. It then gives the finished activity a
 * fresh list container and subtitle view. The tests call renderDownloads or click
 * CategoryClickListener tabs and read the resulting view tree with texts, headers and find.
 */
package com.telbetor.play.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetor.play.MainActivity;
import com.telbetor.play.NativePlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.BridgeRequest;
import app.core.CategoryClickListener;
import app.core.ClickListener;
import app.core.ObjectPair;
import app.core.VaultEntry;
import app.core.VaultStore;
import app.stubs.AndroidKeyStoreStub;
import app.stubs.StubServer;

/**
 * The offline list. The activity finishes at its signature check; the test then gives it the
 * list and subtitle views onCreate would build and drives the code behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadsActivityTest {
    /**
     * Sizes are in binary megabytes, matching the one-decimal MB labels the list shows.
     */
    private static final long MB = 1024 * 1024;
    private OfflineDownloadsActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        AndroidKeyStoreStub.install();
        // createdAt falls from 9 to 4 across the entries. e3 has no series title and e4 has no
        // episode title, which exercises both label fallbacks.
        VaultStore.saveVaults(Arrays.asList(
                entry("e1", "series", "Série A", "T1", "Ep 1", MB, "completed", 12.5, 9),
                entry("e2", "series", "Série A", "T1", "Ep 2", 2 * MB, "completed", 0, 8),
                entry("e3", "movie", "", "", "Filme B", MB / 2, "completed", 0, 7),
                entry("e4", "movie", "Filme C", "", "", MB, "completed", 0, 6),
                entry("e5", "course", "Curso D", "", "Aula 1", 5 * MB, "queued", 0, 5),
                entry("e6", "series", "Série A", "T2", "Ep 3", 3 * MB, "downloading", 0, 4)),
                RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(OfflineDownloadsActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.listContainer);
        activity.listContainer = new LinearLayout(activity);
        activity.subtitleView = new TextView(activity);
    }

    @Test
    public void listsCompletedEntriesGroupedByTitle() {
        activity.renderDownloads(14, 10);
        // Only completed entries count: four videos totalling 1 + 2 + 0.5 + 1 = 4.5 MB. The queued
        // and downloading entries are left out.
        assertEquals("4 vídeos no cofre · 4.5 MB · AES-256", activity.subtitleView.getText().toString());
        // Three cards, one for Série A with both T1 episodes and one for each film.
        assertEquals(3, activity.listContainer.getChildCount());
        // Each card lists a header, a kind and count line, then a label, size and Assistir for
        // every video. The film without a series title is headed by its episode title, and the one
        // without an episode title is labelled by its series title.
        assertEquals(Arrays.asList(
                "Série A", "Série · 2 vídeos", "T1 · Ep 1", "1.0 MB · Criptografado", "Assistir",
                "T1 · Ep 2", "2.0 MB · Criptografado", "Assistir",
                "Filme B", "Filme · 1 vídeo", "Filme B", "0.5 MB · Criptografado", "Assistir",
                "Filme C", "Filme · 1 vídeo", "Filme C", "1.0 MB · Criptografado", "Assistir"),
                texts(activity.listContainer, new ArrayList<>()));
    }

    @Test
    public void tabsFilterByMediaTypeShowTheEmptyMessageAndRestyleTheChips() {
        // Tabs are in the order all, series, movie, course. Each listener gets the shared list, so
        // one click can restyle every chip.
        List<ObjectPair<String, TextView>> tabs = new ArrayList<>();
        for (String key : Arrays.asList("all", "series", "movie", "course")) {
            TextView tab = new TextView(activity);
            tab.setOnClickListener(new CategoryClickListener(activity, key, tabs, 2f));
            tabs.add(new ObjectPair<>(key, tab));
        }
        // The filter changes the list, but the subtitle still counts the whole vault.
        tabs.get(2).second.performClick();
        assertEquals("movie", activity.categoryFilter);
        assertEquals(Arrays.asList("Filme B", "Filme C"), headers());
        assertEquals("4 vídeos no cofre · 4.5 MB · AES-256", activity.subtitleView.getText().toString());
        for (ObjectPair<String, TextView> tab : tabs) {
            boolean active = tab.first.equals("movie");
            GradientDrawable chip = (GradientDrawable) tab.second.getBackground();
            // Only the active chip gets white text and a filled background, and every chip keeps a
            // corner radius of 20.
            assertEquals(Color.parseColor(active ? "#FFFFFF" : "#94A3B8"), tab.second.getCurrentTextColor());
            assertEquals(active ? Color.parseColor("#1D335E") : Color.TRANSPARENT, chip.getColor().getDefaultColor());
            assertEquals(20f, chip.getCornerRadius(), 0);
        }

        tabs.get(1).second.performClick();
        assertEquals(Arrays.asList("Série A"), headers());
        // The course tab has only a queued entry, so the list is replaced by one empty-category
        // message.
        tabs.get(3).second.performClick();
        assertEquals(Arrays.asList("Nenhum vídeo offline nesta categoria.\nQuando estiver online, toque em Baixar em "
                + "qualquer filme, série ou aula."), texts(activity.listContainer, new ArrayList<>()));
        // Going back to all restores the three cards in their first order.
        tabs.get(0).second.performClick();
        assertEquals(Arrays.asList("Série A", "Filme B", "Filme C"), headers());
    }

    @Test
    public void assistirOpensThePlayerAtTheSavedPositionAndVoltarCloses() {
        activity.renderDownloads(14, 10);
        // Child 2 of the first card is its first video row, and that row's child 1 is the Assistir
        // button.
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) activity.listContainer.getChildAt(0)).getChildAt(2);
        firstRow.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries e1's vault id, its label and its saved 12.5 s, so playback resumes
        // there.
        assertEquals("e1", started.getStringExtra("alcar_vault_id"));
        assertEquals("T1 · Ep 1", started.getStringExtra("alcar_stream_title"));
        assertEquals(12.5, started.getDoubleExtra("alcar_stream_start_sec", -1), 0);

        // Built without create, so this activity has not finished and the close click can be seen
        // to finish it.
        OfflineDownloadsActivity open = Robolectric.buildActivity(OfflineDownloadsActivity.class).get();
        assertFalse(open.isFinishing());
        new ClickListener(open, 3).onClick(new TextView(open));
        assertTrue(open.isFinishing());
    }

    @Test
    public void verActionAfterAQueuedDownloadOpensThisScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge request must start VaultDownloadService and then offer a Ver action.
        new BridgeRequest(new JSONObject().put("courseId", "101").put("videoId", "1001"), main, 0).run();
        assertEquals(VaultDownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Runs posted main-thread work so the Ver action is in the view tree before the search.
        shadowOf(Looper.getMainLooper()).idle();
        find(main.getWindow().getDecorView(), "Ver").performClick();
        assertEquals(OfflineDownloadsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Duration is fixed at 60 s, and downloaded and total bytes are both the given size.
     */
    private static VaultEntry entry(String id, String type, String series, String season, String episode, long bytes,
            String status, double position, long createdAt) {
        return new VaultEntry(id, "101", id, 1L, type, series, season, episode, "", "", 60.0, position, bytes, bytes,
                status, 0L, createdAt);
    }

    /**
     * Treats the first child of each card as its header. It would fail on the empty message, which
     * is not a ViewGroup.
     */
    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < activity.listContainer.getChildCount(); i++) {
            headers.add(((TextView) ((ViewGroup) activity.listContainer.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return headers;
    }

    /**
     * Collects text depth first in layout order. Buttons extend TextView, so their labels are
     * included.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first view, depth first, whose text equals the string, or null. contentEquals
     * compares against any CharSequence, such as a styled label.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
