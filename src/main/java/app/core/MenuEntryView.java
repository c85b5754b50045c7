package app.core;

/**
 * Contract for menu entries: they take a MenuEntry item through bind and expose one through getItemData.
 */
public interface MenuEntryView {
    void bind(MenuEntry item);

    MenuEntry getItemData();
}
