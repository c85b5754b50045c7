/*
 * Builds an integer-keyed trie. For each level, insert takes the key from item.keyFor(level),
 * finds or creates the matching child in a SparseArray, and recurses until level reaches maxLevel.
 * It then stores the item in that last child, replacing any item already held under the same key
 * path.
 */
package app.core;

import android.util.SparseArray;

public final class SparseNode {
    public final SparseArray children;
    public KeyedItem item;

    public SparseNode(int size) {
        this.children = new SparseArray(size);
    }

    public final void insert(KeyedItem item, int level, int maxLevel) {
        int key = item.keyFor(level);
        SparseArray children = this.children;
        SparseNode child;
        if (children == null) {
            child = null;
        } else {
            child = (SparseNode) children.get(key);
        }
        if (child == null) {
            child = new SparseNode(1);
            children.put(item.keyFor(level), child);
        }

        if (maxLevel > level) {
            child.insert(item, level + 1, maxLevel);
        } else {
            child.item = item;
        }
    }
}
