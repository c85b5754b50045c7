package app.core;

import java.util.AbstractMap;
import java.util.Objects;

// Entry view over a map that stores keys and values in one alternating array
public final class EntryList extends ImmutableList {
    public final RegularImmutableMap map;

    public EntryList(RegularImmutableMap regularImmutableMap) {
        super();
        this.map = regularImmutableMap;
    }

    @Override
    public final Object get(int i) {
        RegularImmutableMap map = this.map;
        Objects.checkIndex(i, map.size);
        // Entry i uses slots 2i and 2i+1. map.keyOffset, expected to be 0 or 1, picks which slot holds the
        // key. For example, i=3 and keyOffset=1 puts the key at 7 and the value at 6.
        int base = i * 2;
        int offset = map.keyOffset;
        Object[] array = map.alternatingKeysAndValues;
        Object key = array[base + offset];
        // A null key or value throws NullPointerException instead of producing a partial entry.
        Objects.requireNonNull(key);
        Object value = array[base + (offset ^ 1)];
        Objects.requireNonNull(value);
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final int size() {
        return this.map.size;
    }
}
