/*
 * A RecyclerView hook that enters its body only when the view has both a SpanAdapter and a
 * GridLayoutManager; otherwise attachTo returns without doing anything.
 */
package app.core;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridAdapterHelper extends RecyclerViewHook {
    @Override
    public final void attachTo(RecyclerView recyclerView) {
        // Both checks must hold; a different adapter or a different layout manager skips the body.
        if ((recyclerView.getAdapter() instanceof SpanAdapter) && (recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            SpanAdapter adapter = (SpanAdapter) recyclerView.getAdapter();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            throw null;
        }
    }
}
