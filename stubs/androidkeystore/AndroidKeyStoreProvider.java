/*
 * Stand-in for the phone's key store device ("AndroidKeyStore"), which Robolectric does not have.
 * A JCA provider of that name: KeyStore, KeyPairGenerator (RSA, EC) and KeyGenerator (AES), honouring
 * the alias of KeyPairGeneratorSpec / KeyGenParameterSpec. Keys live in memory for the process.
 * Tests and the start install it with AndroidKeyStoreProvider.install().
 */
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    static final class Entry {
        final Key key;
        final Certificate[] chain;
        Entry(Key key, Certificate[] chain) { this.key = key; this.chain = chain; }
    }

    static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Rsa.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
    }

    /** Registers the provider once per JVM and forgets the keys of an earlier run. */
    public static synchronized void install() {
        ENTRIES.clear();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.chain;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null || chain.length == 0 ? null : chain[0];
        }
        /** Like the phone's store, entries come out without a password. */
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
            Entry e = ENTRIES.get(alias);
            if (e == null) return null;
            if (e.key == null) return new java.security.KeyStore.TrustedCertificateEntry(e.chain[0]);
            if (e.key instanceof PrivateKey) return new java.security.KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain);
            return new java.security.KeyStore.SecretKeyEntry((SecretKey) e.key);
        }
        /**
         * Gives the current time for any stored alias, whereas the Android key store returns the
         * time the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded key entries");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) { return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet())); }
        }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key != null;
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key == null;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
                    if (e.getValue().chain != null && e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) return e.getKey();
            }
            return null;
        }
        /**
         * Both do nothing here, whereas the Android key store throws on store and refuses a
         * non-null stream on load.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    abstract static class Pairs extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private String subject;
        private BigInteger serial = BigInteger.ONE;
        private Date start = new Date(), end = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        private AlgorithmParameterSpec keySpec;
        private int keySize;

        Pairs(String algorithm, int keySize) { this.algorithm = algorithm; this.keySize = keySize; }

        @Override public void initialize(int keysize, SecureRandom random) { keySize = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec s = (KeyPairGeneratorSpec) params;
                alias = s.getKeystoreAlias();
                subject = s.getSubjectDN().getName();
                serial = s.getSerialNumber();
                start = s.getStartDate();
                end = s.getEndDate();
                if (s.getKeySize() > 0) keySize = s.getKeySize();
                keySpec = s.getAlgorithmParameterSpec();
            } else if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec s = (KeyGenParameterSpec) params;
                alias = s.getKeystoreAlias();
                subject = s.getCertificateSubject().getName();
                serial = s.getCertificateSerialNumber();
                start = s.getCertificateNotBefore();
                end = s.getCertificateNotAfter();
                if (s.getKeySize() > 0) keySize = s.getKeySize();
                keySpec = s.getAlgorithmParameterSpec();
            } else {
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec or KeyGenParameterSpec required");
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (keySpec != null) generator.initialize(keySpec);
                else if (algorithm.equals("EC")) generator.initialize(new ECGenParameterSpec(keySize == 384 ? "secp384r1" : "secp256r1"));
                else generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                // The stored and returned private key is a software key whose material getEncoded
                // exposes, whereas a private key from the Android key store returns null from
                // getEncoded.
                if (alias != null) ENTRIES.put(alias, new Entry(pair.getPrivate(), new Certificate[]{selfSigned(pair)}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("AndroidKeyStore stand-in: key pair generation failed", e);
            }
        }

        private X509Certificate selfSigned(KeyPair pair) throws Exception {
            X500Name name = new X500Name(subject == null ? "CN=" + alias : subject);
            PrivateKey key = pair.getPrivate();
            String signature = algorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, serial, start, end, name, pair.getPublic()).build(new JcaContentSignerBuilder(signature).build(key)));
        }
    }

    public static final class Rsa extends Pairs { public Rsa() { super("RSA", 2048); } }
    public static final class Ec extends Pairs { public Ec() { super("EC", 256); } }

    public static final class Aes extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { this.random = random; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            alias = s.getKeystoreAlias();
            if (s.getKeySize() > 0) keySize = s.getKeySize();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { keySize = keysize; }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            // A plain SecretKeySpec exposes its bytes, whereas an Android key store secret key
            // returns null from getEncoded.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) ENTRIES.put(alias, new Entry(key, null));
            return key;
        }
    }
}
