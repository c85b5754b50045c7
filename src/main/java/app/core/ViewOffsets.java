/*
 * Records the left and top edges of a RecyclerView holder's item view, relative to its parent, in
 * two public fields.
 */
package app.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewOffsets {
    public int left;
    public int top;

    public void saveItemPosition(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        this.left = view.getLeft();
        this.top = view.getTop();
        view.getRight();
        view.getBottom();
    }
}
