package app.core;

import app.core.kt;

/**
 * Contract for menu entries: they take a kt item through bind and expose one through getItemData.
 */
public interface MenuEntryView {
    void bind(kt item);

    kt getItemData();
}
