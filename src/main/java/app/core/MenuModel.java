package app.core;

/**
 * A menu of MenuEntry items that can be closed.
 */
public class MenuModel {
    public void close(boolean closeAllMenus) {
    }
}
