package app.core;

/**
 * Map stored in one alternating array of size entries; keyOffset picks the key slot of each pair.
 */
public final class RegularImmutableMap {
    public Object[] alternatingKeysAndValues;
    public int keyOffset;
    public int size;
}
