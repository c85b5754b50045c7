package app.core;

import java.util.AbstractMap;
import java.util.Objects;

import app.core.Cz;
import app.core.iL;
import app.core.vm;

// Entry view over a map that stores keys and values in one alternating array
public final class EntryList extends vm {
    public final Cz map;

    public EntryList(Cz cz) {
        super();
        this.map = cz;
    }

    @Override
    public final Object get(int i) {
        Cz map = this.map;
        iL.m(i, map.k);
        // Entry i uses slots 2i and 2i+1. map.j, expected to be 0 or 1, picks which slot holds the
        // key. For example, i=3 and j=1 puts the key at 7 and the value at 6.
        int base = i * 2;
        int offset = map.j;
        Object[] array = map.i;
        Object key = array[base + offset];
        // A null key or value throws NullPointerException instead of producing a partial entry.
        Objects.requireNonNull(key);
        Object value = array[base + (offset ^ 1)];
        Objects.requireNonNull(value);
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public final boolean f() {
        return true;
    }

    @Override
    public final int size() {
        return this.map.k;
    }
}
