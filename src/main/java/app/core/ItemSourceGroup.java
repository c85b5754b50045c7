/*
 * Pairs one ItemSource with an untyped list that starts empty and accepts any object.
 */
package app.core;

import java.util.ArrayList;

public final class ItemSourceGroup {
    public final ItemSource source;
    public final ArrayList items;

    public ItemSourceGroup(ItemSource itemSource) {
        this.source = itemSource;
        this.items = new ArrayList<>();
    }
}
