/*
 * Registers an in-memory JCA provider whose KeyStore, RSA KeyPairGenerator and AES KeyGenerator
 * all share two static maps, so a key made by a generator is at once visible through any KeyStore
 * instance under the spec's alias. Each Svc builds its engine object directly, and the generators
 * must be initialized with a KeyGenParameterSpec before they generate. RSA generation stores the
 * private key plus a Cert for the public key; AES stores the secret key and drops any certificate
 * under that alias. install must run before getInstance names this provider, and entries last
 * until reset.
 */
package pl.ralbetra.app.testing;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Test-only JCA provider named "AndroidKeyStore" (Robolectric has none): a KeyStore kept in memory,
 * KeyPairGenerator RSA and KeyGenerator AES that take a KeyGenParameterSpec and
 * store the plain JDK keys under its alias. Appended after the JDK providers, so ciphers and
 * unnamed getInstance calls stay with the JDK.
 */
public final class FakeAndroidKeyStore extends Provider {
    /**
     * Private and secret keys by alias, shared by every Store, PairGen and SecretGen.
     * ConcurrentHashMap rejects null keys and values, so a null alias or a null key given to
     * engineSetKeyEntry throws NullPointerException.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    /**
     * Certificates by alias. An alias may sit in KEYS, CERTS or both, and the Store's entry-type
     * answers depend on which.
     */
    static final Map<String, Certificate> CERTS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        // "AndroidKeyStore" is the name that KeyStore.getInstance("AndroidKeyStore") and the
        // two-argument getInstance calls look up.
        super("AndroidKeyStore", "1.0", "In-memory test stand-in for AndroidKeyStore");
        putService(new Svc(this, "KeyStore", "AndroidKeyStore"));
        putService(new Svc(this, "KeyPairGenerator", "RSA"));
        putService(new Svc(this, "KeyGenerator", "AES"));
    }

    /** Registers the provider once (replacing one left by another class loader). */
    public static synchronized void install() {
        Provider p = Security.getProvider("AndroidKeyStore");
        // Already installed by this class: nothing to do, so repeated calls add no second copy.
        if (p != null && p.getClass() == FakeAndroidKeyStore.class) return;
        // Security.addProvider does nothing and returns -1 while a provider of the same name is
        // present, so the old one must go first.
        if (p != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new FakeAndroidKeyStore());
    }

    /** Forgets every stored key. */
    public static void reset() {
        // The maps are static, so keys survive new KeyStore instances and repeated install calls;
        // only this clears them.
        KEYS.clear();
        CERTS.clear();
    }

    private static final class Svc extends Provider.Service {
        Svc(Provider p, String type, String alg) {
            // The class name is never loaded, because newInstance below builds each engine itself.
            super(p, type, alg, FakeAndroidKeyStore.class.getName() + "$" + type, null, null);
        }

        @Override
        public Object newInstance(Object param) {
            // The param argument is ignored. Only "KeyGenerator" reaches default, and the
            // service's algorithm ("RSA" or "AES") is passed on so the generator asks the JDK for
            // the same one.
            switch (getType()) {
                case "KeyStore": return new Store();
                case "KeyPairGenerator": return new PairGen(getAlgorithm());
                default: return new SecretGen(getAlgorithm());
            }
        }
    }

    private static String aliasOf(AlgorithmParameterSpec spec) {
        // A null spec also fails here, since instanceof is false for null.
        if (!(spec instanceof KeyGenParameterSpec)) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    private static int sizeOf(AlgorithmParameterSpec spec, int fallback) {
        // Casts without a check; both callers run aliasOf first, which has already rejected other
        // spec types. An unset key size (a KeyGenParameterSpec built without setKeySize gives -1)
        // takes the fallback: 2048 for RSA, 256 for AES.
        int size = ((KeyGenParameterSpec) spec).getKeySize();
        return size > 0 ? size : fallback;
    }

    /** Stands in for the self-signed certificate that carries the public half. */
    private static final class Cert extends Certificate {
        private final PublicKey key;

        Cert(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Returns the public key's own encoding, not a certificate, so CertificateFactory cannot
         * parse it. Certificate.equals compares these bytes, so two Certs for the same public key
         * are equal.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) {}
        @Override public void verify(PublicKey k, String p) {}
        @Override public String toString() { return "FakeCert[" + key.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    private static final class PairGen extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int size;

        PairGen(String algorithm) { this.algorithm = algorithm; }

        /**
         * Only the spec form of initialize works, so a bare KeyPairGenerator.initialize(2048)
         * throws.
         */
        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = aliasOf(spec);
            size = sizeOf(spec, 2048);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // No provider named, so the first RSA provider wins, which is a JDK one only
                // because this provider is appended last; ahead of them, this would return a
                // PairGen and recurse. Called before initialize, size is 0, the JDK generator
                // rejects it and an IllegalStateException results.
                KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
                g.initialize(size);
                KeyPair pair = g.generateKeyPair();
                // Generating again under the same alias replaces both the key and the certificate.
                KEYS.put(alias, pair.getPrivate());
                CERTS.put(alias, new Cert(pair.getPublic()));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class SecretGen extends KeyGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int size;

        SecretGen(String algorithm) { this.algorithm = algorithm; }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = aliasOf(spec);
            size = sizeOf(spec, 256);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                // As in PairGen, the JDK's AES generator must come first. With size 0 from a
                // missing initialize, AES rejects the key size and an IllegalStateException
                // results.
                KeyGenerator g = KeyGenerator.getInstance(algorithm);
                g.init(size);
                SecretKey key = g.generateKey();
                KEYS.put(alias, key);
                // An alias that held an RSA pair becomes a key entry with no stale certificate.
                CERTS.remove(alias);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored. Gives the private key for an RSA alias, the secret key for an
         * AES alias, null for an unknown one.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = CERTS.get(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override public Certificate engineGetCertificate(String alias) { return CERTS.get(alias); }

        @Override public Date engineGetCreationDate(String alias) {
            // The current time at each call, not the time the key was made.
            return engineContainsAlias(alias) ? new Date() : null;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            KEYS.put(alias, key);
            // With a null or empty chain, any certificate already stored for the alias stays.
            if (chain != null && chain.length > 0) CERTS.put(alias, chain[0]);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            // KEYS is left alone, so an alias that holds a key stays a key entry.
            CERTS.put(alias, cert);
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CERTS.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            // The TreeSet merges and sorts. RSA alias "a" (in both maps) and AES alias "b" give
            // [a, b], each once.
            java.util.Set<String> all = new java.util.TreeSet<>(KEYS.keySet());
            all.addAll(CERTS.keySet());
            return Collections.enumeration(all);
        }

        @Override public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias) || CERTS.containsKey(alias);
        }

        /**
         * Counts distinct aliases, so the example above gives 2, not 3.
         */
        @Override public int engineSize() { return Collections.list(engineAliases()).size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return !KEYS.containsKey(alias) && CERTS.containsKey(alias);
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : CERTS.entrySet()) {
                // Matches by encoded bytes, so any equal Cert matches. When several aliases share
                // a certificate, which one is returned depends on map iteration order.
                if (e.getValue().equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * KeyStore.load(null, null) only marks the store as loaded; entries come from the static
         * maps, never from the stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
