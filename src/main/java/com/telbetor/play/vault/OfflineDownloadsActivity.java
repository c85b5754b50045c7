/*
 * Shows the vault's completed offline videos as cards, one per title, under a tab row that narrows
 * them by media type. onCreate builds the fixed page (header, tabs and a scrolling list) and keeps
 * listContainer and subtitleView in fields. renderDownloads refills those two from VaultStore each
 * time it runs, and reads categoryFilter to decide which entries to show. The list is drawn in
 * onCreate and again in every onResume, so returning to the screen picks up vault changes. Each
 * row's play button hands its entry and displayed title to PlayClickListener.
 */
package com.telbetor.play.vault;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbetor.play.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.core.BaseActivity;
import app.core.CategoryClickListener;
import app.core.InsetsListener;
import app.core.ClickListener;
import app.core.ObjectPair;
import app.core.PlayClickListener;
import app.core.UrlPolicy;
import app.core.VaultEntry;
import app.core.VaultStore;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Tela "Meus Downloads (Modo Offline)": lista os vídeos concluídos do cofre,
 * agrupados por título e filtráveis por categoria. "Assistir" abre o vídeo escolhido.
 */
public final class OfflineDownloadsActivity extends BaseActivity {

    /**
     * Holds the cards built by renderDownloads; it is cleared and refilled on every render, so any
     * view added here from elsewhere would be lost.
     */
    public LinearLayout listContainer;
    /**
     * Starts with a fixed caption, which each render overwrites with the count and total size of
     * completed entries.
     */
    public TextView subtitleView;
    /**
     * Media type key compared against VaultEntry.mediaType, where "all" turns filtering off. It
     * must equal one of the tab keys built in onCreate for a tab to appear selected.
     */
    public String categoryFilter = "all";

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // When UrlPolicy.hasValidSignature returns false, the activity finishes before any view or
        // field is set up, and the early return keeps renderDownloads from running against null
        // fields.
        if (!UrlPolicy.hasValidSignature(this)) {
            finish();
            return;
        }
        // Lets the page extend under the system bars; the insets listener set on page near the end
        // receives the insets after that.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Scale factor from dp to pixels; each size below is dp times density, truncated by the
        // int cast, so 16 dp at density 2.625 gives 42 px.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.parseColor("#0F1117"));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * density);
        header.setPadding(padding, (int) (14 * density), padding, (int) (12 * density));
        header.setBackgroundColor(Color.parseColor("#111621"));
        TextView back = new TextView(this);
        back.setText("← Voltar");
        back.setTextColor(Color.parseColor("#93C5FD"));
        back.setTextSize(14);
        back.setPadding((int) (8 * density), (int) (6 * density), (int) (14 * density), (int) (6 * density));
        back.setOnClickListener(new ClickListener(this, 3));
        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the title column take all the header width left after the
        // back link.
        titleColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(this);
        title.setText("Meus Downloads (Modo Offline)");
        title.setTextColor(Color.parseColor("#F8FAFC"));
        title.setTextSize(17);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        titleColumn.addView(title);
        subtitleView = new TextView(this);
        subtitleView.setText("Cofre Criptografado AES-256");
        subtitleView.setTextColor(Color.parseColor("#94A3B8"));
        subtitleView.setTextSize(12);
        titleColumn.addView(subtitleView);
        header.addView(back);
        header.addView(titleColumn);
        page.addView(header);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding((int) (14 * density), (int) (12 * density), (int) (14 * density), (int) (8 * density));
        // The same list instance goes to every CategoryClickListener and is filled as the loop
        // runs, so by the time any tab is tapped it holds all four key and view pairs.
        List<ObjectPair<String, TextView>> tabViews = new ArrayList<>();
        Iterable<ObjectPair<String, String>> filters = ArraysKt.asList(new ObjectPair[]{
                new ObjectPair<>("all", "Todos"),
                new ObjectPair<>("series", "Séries"),
                new ObjectPair<>("movie", "Filmes"),
                new ObjectPair<>("course", "Cursos")
        });
        for (ObjectPair<String, String> filter : filters) {
            String key = filter.first;
            String label = filter.second;
            TextView tab = new TextView(this);
            tab.setText(label);
            tab.setTextSize(13);
            tab.setPadding((int) (14 * density), (int) (7 * density), (int) (14 * density), (int) (7 * density));
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabLp.setMarginEnd((int) (8 * density));
            tab.setLayoutParams(tabLp);
            tab.setOnClickListener(new CategoryClickListener(this, key, tabViews, density));
            // Only the tab whose key equals the current categoryFilter starts out styled as
            // active, which is "all" on a fresh activity.
            styleChip(tab, Intrinsics.areEqual(key, categoryFilter), (int) (10 * density));
            tabViews.add(new ObjectPair<>(key, tab));
            tabs.addView(tab);
        }
        page.addView(tabs);

        ScrollView scroller = new ScrollView(this);
        // Zero height with weight 1 makes the scroll area fill the space below the header and the
        // tabs.
        scroller.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding((int) (14 * density), (int) (6 * density), (int) (14 * density), (int) (28 * density));
        scroller.addView(listContainer);
        page.addView(scroller);
        setContentView(page);
        ViewCompat.setOnApplyWindowInsetsListener(page, new InsetsListener(3));
        // The arguments are padding and corner radius in pixels, taken from the same 14 and 10 dp
        // that onResume uses, so both renders look alike.
        renderDownloads((int) (14 * density), (int) (10 * density));
    }

    @Override
    public final void onResume() {
        super.onResume();
        float density = getResources().getDisplayMetrics().density;
        // onResume also runs right after onCreate, and removeAllViews at the start of
        // renderDownloads keeps the repeated render from stacking cards.
        renderDownloads((int) (14 * density), (int) (10 * density));
    }

    /**
     * Keeps the entries whose status is "completed", writes their totals to the subtitle, applies
     * categoryFilter, then groups the entries by title into cards with one row per video. padding
     * sets the spacing of cards and rows, and cornerRadius sets the rounding of rows.
     */
    public final void renderDownloads(int padding, int cornerRadius) {
        listContainer.removeAllViews();
        Iterable<VaultEntry> all = VaultStore.getVaults(this);
        List<VaultEntry> completed = new ArrayList<>();
        for (VaultEntry entry : all) {
            if (entry.status.equals("completed")) {
                completed.add(entry);
            }
        }
        long totalBytes = 0;
        for (VaultEntry entry : completed) {
            totalBytes += entry.fileBytes;
        }
        // The totals cover every completed entry, not only the filtered ones, so the subtitle does
        // not change with the tab. Dividing by 1048576 turns 157286400 bytes into 150.0 MB, and
        // %.1f follows the default locale, so the decimal mark may be a comma.
        double totalMb = (double) totalBytes / 1048576.0;
        subtitleView.setText(String.format(completed.size() + " vídeos no cofre · %.1f MB · AES-256",
                new Object[]{Double.valueOf(totalMb)}));

        List<VaultEntry> filtered = new ArrayList<>();
        for (VaultEntry entry : completed) {
            // "all" keeps every completed entry; any other key needs an exact, case-sensitive
            // match on mediaType.
            if (Intrinsics.areEqual(categoryFilter, "all") || entry.mediaType.equals(categoryFilter)) {
                filtered.add(entry);
            }
        }
        if (filtered.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Nenhum vídeo offline nesta categoria.\nQuando estiver online, toque em Baixar em qualquer filme, série ou aula.");
            empty.setTextColor(Color.parseColor("#94A3B8"));
            empty.setTextSize(14);
            empty.setGravity(Gravity.CENTER);
            // Vertical padding is three times the side padding, e.g. 28 px at the sides and 84 px
            // above and below at density 2.
            empty.setPadding(padding, padding * 3, padding, padding * 3);
            listContainer.addView(empty);
            return;
        }

        // Agrupa por título; sem título, usa o título alternativo.
        LinkedHashMap<String, List<VaultEntry>> grouped = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in the order in which their first entry appears in the vault
        // list, and each group keeps its entries in vault order. Entries with the same key merge
        // even when their media types differ.
        for (VaultEntry entry : filtered) {
            String key = entry.seriesTitle;
            if (StringsKt.isBlank(key)) {
                key = entry.episodeTitle;
            }
            List<VaultEntry> group = grouped.get(key);
            if (group == null) {
                group = new ArrayList<>();
                grouped.put(key, group);
            }
            group.add(entry);
        }
        for (Map.Entry<String, List<VaultEntry>> group : grouped.entrySet()) {
            String groupTitle = group.getKey();
            List<VaultEntry> items = group.getValue();
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(padding, padding, padding, padding);
            GradientDrawable cardBg = new GradientDrawable();
            // Cards are rounded a little more than rows: a cornerRadius of 20 gives 28 px on the
            // card.
            cardBg.setCornerRadius(cornerRadius * 1.4f);
            cardBg.setColor(Color.parseColor("#111621"));
            cardBg.setStroke(2, Color.parseColor("#1F2937"));
            card.setBackground(cardBg);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = padding;
            card.setLayoutParams(cardLp);

            TextView groupHeader = new TextView(this);
            groupHeader.setText(groupTitle);
            groupHeader.setTextColor(Color.parseColor("#F8FAFC"));
            groupHeader.setTextSize(16);
            groupHeader.setTypeface(groupHeader.getTypeface(), Typeface.BOLD);
            card.addView(groupHeader);

            // The label comes from the group's first entry only, and any mediaType other than
            // "movie" or "course" shows as "Série".
            String category = CollectionsKt.first(items).mediaType;
            String catLabel = category.equals("movie") ? "Filme" : category.equals("course") ? "Curso" : "Série";
            TextView subHeader = new TextView(this);
            // The singular is used only for exactly one item: 1 gives "1 vídeo", 3 gives "3
            // vídeos".
            subHeader.setText(catLabel + " · " + items.size() + " " + (items.size() == 1 ? "vídeo" : "vídeos"));
            subHeader.setTextColor(Color.parseColor("#60A5FA"));
            subHeader.setTextSize(12);
            subHeader.setPadding(0, 4, 0, padding);
            card.addView(subHeader);

            for (VaultEntry entry : items) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Integer halving, so padding 21 at density 1.5 gives rows 10 px of vertical
                // padding and a 10 px bottom gap.
                int rowPad = padding / 2;
                row.setPadding(padding, rowPad, padding, rowPad);
                GradientDrawable rowBg = new GradientDrawable();
                rowBg.setCornerRadius(cornerRadius);
                rowBg.setColor(Color.parseColor("#0F1117"));
                rowBg.setStroke(1, Color.parseColor("#243044"));
                row.setBackground(rowBg);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.bottomMargin = rowPad;
                row.setLayoutParams(rowLp);

                LinearLayout info = new LinearLayout(this);
                info.setOrientation(LinearLayout.VERTICAL);
                info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The row title is seasonLabel and episodeTitle, skipping blank ones, joined with
                // " · "; when both are blank it falls back to entry.seriesTitle.
                Iterable<String> parts = ArraysKt.asList(new String[]{entry.seasonLabel, entry.episodeTitle});
                List<String> titleParts = new ArrayList<>();
                for (String part : parts) {
                    if (!StringsKt.isBlank(part)) {
                        titleParts.add(part);
                    }
                }
                // A limit of -1 means no truncation, so the "..." marker never appears. "T1" and
                // "Ep 3" give "T1 · Ep 3", and a blank season leaves just "Ep 3".
                String videoTitle = CollectionsKt.joinToString(titleParts, " · ",
                        "", "", -1, "...", null);
                if (StringsKt.isBlank(videoTitle)) {
                    videoTitle = entry.seriesTitle;
                }
                TextView videoTitleView = new TextView(this);
                videoTitleView.setText(videoTitle);
                videoTitleView.setTextColor(Color.parseColor("#E2E8F0"));
                videoTitleView.setTextSize(13.5f);
                info.addView(videoTitleView);

                // Uses the same mebibyte division as the subtitle, so 52428800 bytes shows as 50.0
                // MB.
                double videoMb = (double) entry.fileBytes / 1048576.0;
                TextView meta = new TextView(this);
                meta.setText(String.format("%.1f MB · Criptografado", new Object[]{videoMb}));
                meta.setTextColor(Color.parseColor("#94A3B8"));
                meta.setTextSize(11.5f);
                info.addView(meta);

                MaterialButton playBtn = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
                playBtn.setText("Assistir");
                playBtn.setTextColor(Color.parseColor("#E2E8F0"));
                playBtn.setTextSize(12);
                // The listener gets the entry together with the same title text that the row
                // shows.
                playBtn.setOnClickListener(new PlayClickListener(this, entry, videoTitle));

                row.addView(info);
                row.addView(playBtn);
                card.addView(row);
            }
            listContainer.addView(card);
        }
    }

    /**
     * Shared helper for the category tabs. Active chips get white text, a dark blue fill and a
     * bright blue stroke, while inactive ones get grey text, a transparent fill and a grey stroke.
     * Stroke width is in raw pixels and is not scaled by density.
     */
    public static void styleChip(TextView chip, boolean active, int cornerRadius) {
        chip.setTextColor(Color.parseColor(active ? "#FFFFFF" : "#94A3B8"));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(cornerRadius);
        background.setColor(active ? Color.parseColor("#1D335E") : Color.TRANSPARENT);
        background.setStroke(2, Color.parseColor(active ? "#246BFD" : "#2A3346"));
        chip.setBackground(background);
    }
}
