package app.core;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Something attached to a RecyclerView once its adapter and layout manager are set.
 */
public abstract class RecyclerViewHook {
    public abstract void attachTo(RecyclerView recyclerView);
}
