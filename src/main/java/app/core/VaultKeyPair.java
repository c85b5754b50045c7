package app.core;

/** A vault file's unwrapped AES key (primary) and CTR start IV (secondary). */
public final class VaultKeyPair {
    public final byte[] primaryKey;
    public final byte[] secondaryKey;

    public VaultKeyPair(byte[] primaryKey, byte[] secondaryKey) {
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
    }
}
