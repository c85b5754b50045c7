/*
 * Builds an explicit intent for NativePlayerActivity that carries the vault id, a title and a
 * start value, so the player can load the stored entry.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telbetor.play.NativePlayerActivity;

/** "Assistir" on a vault row: opens the native player at the entry's saved position. */
public final class PlayClickListener implements View.OnClickListener {
    public final Activity activity;
    public final VaultEntry entry;
    public final String title;

    public PlayClickListener(Activity activity, VaultEntry entry, String title) {
        this.activity = activity;
        this.entry = entry;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(activity, NativePlayerActivity.class);
        // These three extra keys are what NativePlayerActivity reads; renaming one here breaks the
        // hand-off unless the player is changed to match.
        intent.putExtra("alcar_vault_id", entry.id);
        intent.putExtra("alcar_stream_title", title);
        intent.putExtra("alcar_stream_start_sec", entry.storedDuration);
        activity.startActivity(intent);
    }
}
