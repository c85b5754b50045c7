package app.core;

import android.view.View;
import android.widget.TextView;

import com.telbetor.play.vault.OfflineDownloadsActivity;

import java.util.List;

/** A filter tab of the offline list: selects its category, restyles the tabs and lists again. */
public final class CategoryClickListener implements View.OnClickListener {
    public final OfflineDownloadsActivity activity;
    public final String key;
    public final List<ObjectPair<String, TextView>> tabViews;
    public final float density;

    public CategoryClickListener(OfflineDownloadsActivity activity, String key, List<ObjectPair<String, TextView>> tabViews, float density) {
        this.activity = activity;
        this.key = key;
        this.tabViews = tabViews;
        this.density = density;
    }

    @Override
    public final void onClick(View view) {
        activity.categoryFilter = key;
        // Same sizes as the activity's first layout: chip radius 10 dp, padding 14 dp.
        for (ObjectPair<String, TextView> tab : tabViews) {
            OfflineDownloadsActivity.styleChip(tab.second, tab.first.equals(key), (int) (10 * density));
        }
        activity.renderDownloads((int) (14 * density), (int) (10 * density));
    }
}
