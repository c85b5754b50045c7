// Stand-in (test only) for Android's device keystore, the "AndroidKeyStore" JCA provider, which
// Robolectric lacks. It offers a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec
// (read by reflection, so any class loader's spec fits), and keeps software AES keys (SecretKeySpec)
// in memory. install() registers it once per JVM; tests and the start run call it.
package app.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES-only keystore provider whose Store and Generator instances all share one in-memory map. A
 * key generated through the KeyGenerator is therefore found by any KeyStore obtained from the same
 * installed provider. Unlike Android's keystore, keys do not outlive the JVM, and a provider
 * replaced by install takes its keys with it.
 */
public final class AndroidKeyStoreStub extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** The keys of this provider by alias, shared by every KeyStore and KeyGenerator it hands out. */
    private final transient Map<String, Entry> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super(NAME, "1.0", "Stand-in for the Android keystore: software AES keys in memory");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(keys);
            }
        });
    }

    /**
     * Registers the provider (idempotent). A provider left by another class loader (another
     * Robolectric sandbox) is replaced, so the spec classes the generator sees are the caller's.
     */
    public static synchronized AndroidKeyStoreStub install() {
        Provider current = Security.getProvider(NAME);
        if (current instanceof AndroidKeyStoreStub) return (AndroidKeyStoreStub) current;
        if (current != null) Security.removeProvider(NAME);
        AndroidKeyStoreStub provider = new AndroidKeyStoreStub();
        Security.addProvider(provider);
        return provider;
    }

    /** The aliases held now. */
    public Set<String> aliases() {
        return Collections.unmodifiableSet(keys.keySet());
    }

    /** Forgets every key. */
    public void clear() {
        keys.clear();
    }

    private static final class Entry {
        final SecretKey key;
        final Date created = new Date();

        Entry(SecretKey key) {
            this.key = key;
        }
    }

    /** KeyStore service: load(null) only; secret key entries; no certificates. */
    public static final class Store extends KeyStoreSpi {
        private final Map<String, Entry> keys;

        Store(Map<String, Entry> keys) {
            this.keys = keys;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the keys live in the provider.
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            // Nothing to read: the keys live in the provider.
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = keys.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = keys.get(alias);
            return entry == null ? null : new KeyStore.SecretKeyEntry(entry.key);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("only secret keys are held");
            }
            keys.put(alias, new Entry(((KeyStore.SecretKeyEntry) entry).getSecretKey()));
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return keys.containsKey(alias) && entryClass == KeyStore.SecretKeyEntry.class;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = keys.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are held");
            keys.put(alias, new Entry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }

    /**
     * AES KeyGenerator: init(KeyGenParameterSpec) names the alias (getKeystoreAlias) and the size
     * (getKeySize, -1 meaning 256); generateKey() stores the new key under that alias.
     */
    public static final class Generator extends KeyGeneratorSpi {
        private final Map<String, Entry> keys;
        private SecureRandom random = new SecureRandom();
        private String alias;
        private int bits = 256;

        Generator(Map<String, Entry> keys) {
            this.keys = keys;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore key generation needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params == null) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            String name;
            int size;
            try {
                name = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + params.getClass().getName(), e);
            }
            if (name == null || name.isEmpty()) throw new InvalidAlgorithmParameterException("empty alias");
            // Android's keystore AES generator defaults to 128 bits when the spec leaves the size
            // unset, but this stub uses 256.
            if (size == -1) size = 256;
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("unsupported AES key size " + size);
            }
            // Only the alias and the size are read from the spec. Purposes, block modes, paddings
            // and authentication rules, which Android's keystore enforces on key use, are ignored
            // here.
            this.alias = name;
            this.bits = size;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore key generation needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes. On Android
            // a keystore key does not expose its material, and getEncoded gives null.
            SecretKey key = new SecretKeySpec(raw, "AES");
            keys.put(alias, new Entry(key));
            return key;
        }
    }
}
