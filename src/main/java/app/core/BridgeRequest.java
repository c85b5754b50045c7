/*
 * Runs one request against MainActivity, chosen by an integer action code: 0 queues a video for
 * offline download, 1 opens a finished download in the native player, and any other code shares a
 * link. The JSON payload supplies the fields each branch reads, and optString returns an empty
 * string or the given default for missing keys. The branches read the activity's webView and root
 * fields and start activities and snackbars, so the activity must be set up before run is called.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.telbetor.play.MainActivity;
import com.telbetor.play.NativePlayerActivity;
import com.telbetor.play.R;
import com.telbetor.play.vault.VaultDownloadService;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class BridgeRequest implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 are handled explicitly, and every other value, including
     * negatives, falls through to sharing.
     */
    public final int action;
    public final JSONObject payload;
    public final MainActivity activity;

    public BridgeRequest(JSONObject jSONObject, MainActivity mainActivity, int i) {
        this.action = i;
        this.payload = jSONObject;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        JSONObject jSONObject = this.payload;
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                // Queue a video for the encrypted offline vault
                String courseId = jSONObject.optString("courseId");
                String videoId = jSONObject.optString("videoId");
                // If either id is blank, the branch returns without queuing anything
                // or showing a message.
                if (!StringsKt.isBlank(courseId)) {
                    if (!StringsKt.isBlank(videoId)) {
                        Context applicationContext = mainActivity.getApplicationContext();
                        // postId falls back to 0 and mediaType to "series" when absent; the
                        // remaining optString reads yield an empty string for a missing key.
                        long postId = jSONObject.optLong("postId", 0L);
                        String mediaType = jSONObject.optString("mediaType", "series");
                        String seriesTitle = jSONObject.optString("seriesTitle");
                        String seasonLabel = jSONObject.optString("seasonLabel");
                        String episodeTitle = jSONObject.optString("episodeTitle");
                        String categoryName = jSONObject.optString("categoryName");
                        String posterUrl = jSONObject.optString("posterUrl");
                        String wpNonce = jSONObject.optString("wpNonce");
                        WebView webView = mainActivity.webView;
                        // The WebView's current user agent travels with the request as the
                        // user_agent extra.
                        String userAgentString = webView.getSettings().getUserAgentString();
                        Intent intent = new Intent(applicationContext, VaultDownloadService.class);
                        // The action string and extra keys are the whole contract with
                        // VaultDownloadService, so renaming any of them here needs a matching
                        // change on the receiving side.
                        intent.setAction("com.telbetor.play.vault.ENQUEUE");
                        intent.putExtra("course_id", courseId);
                        intent.putExtra("video_id", videoId);
                        intent.putExtra("post_id", postId);
                        intent.putExtra("media_type", mediaType);
                        intent.putExtra("series_title", seriesTitle);
                        intent.putExtra("season_label", seasonLabel);
                        intent.putExtra("episode_title", episodeTitle);
                        intent.putExtra("category_name", categoryName);
                        intent.putExtra("poster_url", posterUrl);
                        intent.putExtra("wp_nonce", wpNonce);
                        intent.putExtra("user_agent", userAgentString);
                        // From API 26 the intent goes through startForegroundService instead of startService. On
                        // those versions a plain startService can throw when the app is in the
                        // background.
                        if (Build.VERSION.SDK_INT >= 26) {
                            ContextCompat.startForegroundService(applicationContext, intent);
                        } else {
                            applicationContext.startService(intent);
                        }
                        View root = mainActivity.root;
                        // Duration -1 is Snackbar.LENGTH_SHORT. The confirmation appears as soon
                        // as the service is started, not when the download finishes.
                        Snackbar snackbar = Snackbar.make(root, "Adicionado ao cofre offline criptografado.", -1);
                        snackbar.setAction("Ver", new ActivityAction(mainActivity, 5));
                        snackbar.show();
                    }
                }
                return;
            }
            case 1: {
                // Play a completed vault download in the native player
                String vaultId = jSONObject.optString("vaultId");
                // If vaultId is blank, the branch returns silently and shows no
                // message.
                if (!StringsKt.isBlank(vaultId)) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    // getVault may return null for an unknown id. A null entry and any status
                    // other than "completed" both fall to the else branch and its message.
                    VaultEntry item = VaultStore.getVault(applicationContext, vaultId);
                    if (item != null && item.status.equals("completed")) {
                        // The subtitle takes the season label first and the series title second.
                        // Blank parts are dropped.
                        String[] parts = new String[2];
                        parts[0] = item.seasonLabel;
                        String seriesTitle = item.seriesTitle;
                        parts[1] = seriesTitle;
                        Iterable iterable = ArraysKt.asList(parts);
                        ArrayList list = new ArrayList<>();
                        for (Object part : iterable) {
                            if (!StringsKt.isBlank((String) part)) {
                                list.add(part);
                            }
                        }
                        // With no limit (-1), the "..." truncation never applies. Example:
                        // seasonLabel "T1" and seriesTitle "Show" give "T1 · Show", a blank season
                        // label gives just "Show", and both blank give an empty subtitle.
                        String subtitle = CollectionsKt.joinToString(list, " \u00b7 ", "", "", -1, "...", null);
                        Intent intent = new Intent(mainActivity, NativePlayerActivity.class);
                        // The native player gets the vault id rather than a stream URL, together
                        // with the display title, the subtitle and a start position in seconds
                        // taken from storedDuration.
                        intent.putExtra("alcar_vault_id", item.id);
                        String episodeTitle = item.episodeTitle;
                        // When the episode title is blank, the series title is used
                        // instead.
                        intent.putExtra("alcar_stream_title", !StringsKt.isBlank(episodeTitle) ? episodeTitle : seriesTitle);
                        intent.putExtra("alcar_stream_subtitle", subtitle);
                        intent.putExtra("alcar_stream_start_sec", item.storedDuration);
                        mainActivity.startActivity(intent);
                    } else {
                        View root = mainActivity.root;
                        Snackbar.make(root, "Este download ainda n\u00e3o est\u00e1 dispon\u00edvel offline.", -1).show();
                    }
                }
                return;
            }
            default: {
                // Share a title and link through the system chooser
                String title = jSONObject.optString("title", mainActivity.getString(R.string.app_name));
                String url = jSONObject.optString("url", "https://streaming.example");
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", title);
                // The title and url go on separate lines; for example, title "Episode 3" and url U
                // give "Episode 3", a newline, then U.
                intent.putExtra("android.intent.extra.TEXT", title + "\n" + url);
                // Any Throwable from starting the chooser is kept as a failed result, so the bridge call itself
                // never throws here.
                try {
                    mainActivity.startActivity(Intent.createChooser(intent, "Compartilhar"));
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                return;
            }
        }
    }
}
