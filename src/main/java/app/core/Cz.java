package app.core;

/**
 * Map stored in one alternating array i of k entries; j picks the key slot of each pair.
 */
public final class Cz {
    public Object[] i;
    public int j;
    public int k;
}
