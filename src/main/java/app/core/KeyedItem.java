package app.core;

/**
 * An item that SparseNode files under one key per level.
 */
public interface KeyedItem {
    int keyFor(int level);
}
