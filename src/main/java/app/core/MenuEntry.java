package app.core;

/**
 * One item of a MenuModel.
 */
public class MenuEntry {
}
