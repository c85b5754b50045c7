package app.core;

/**
 * Told when the pointer enters or leaves an entry of a menu.
 */
public interface ItemHoverListener {
    void onItemHoverEnter(MenuModel menu, MenuEntry item);

    void onItemHoverExit(MenuModel menu, MenuEntry item);
}
