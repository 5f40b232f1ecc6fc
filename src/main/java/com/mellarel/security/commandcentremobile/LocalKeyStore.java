/*
 * Wraps the Android key store in static helpers that list, add, read, generate, copy and delete
 * entries by alias. Each call loads the store afresh through loadKeyStore, so this class holds no
 * state between calls; entries persist in the platform store itself. The read helpers log failures
 * and return null or an empty list. The write helpers log failures and rethrow them as the
 * unchecked FatalError. Public keys returned by generateKeyPair and getPublicKeyBytes share one
 * format, because both pass through derToAsn1PublicKey.
 */
package com.mellarel.security.commandcentremobile;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalKeyStore {

    private final static Logger LOG = LoggerFactory.getLogger(LocalKeyStore.class);

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * The long literal keeps the product from overflowing int: 40 × 365 days is 1,261,440,000,000
     * ms, far past Integer.MAX_VALUE. Leap days are not counted.
     */
    private static final long FORTY_YEARS_IN_MILLISECONDS = 40L * 365 * 24 * 60 * 60 * 1000;

    /**
     * Builds one display row per alias. An alias whose entry cannot be read still gets a row,
     * which carries the error message instead of a type.
     */
    public static List<ProxyKeyStoreEntry> getProxyEntries() {

        try {
            List<ProxyKeyStoreEntry> list = new ArrayList<>();
            KeyStore keyStore = loadKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    // The null protection parameter means entries are read without a password.
                    KeyStore.Entry entry = keyStore.getEntry(alias, null);
                    list.add(new ProxyKeyStoreEntry(alias, entry));
                } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | NullPointerException e) {
                    list.add(new ProxyKeyStoreEntry(alias, e.getMessage()));
                }
            }
            return list;
        } catch (KeyStoreException e) {
            LOG.error("error enumerating keystore", e);
            return new ArrayList<>();
        }
    }

    private static KeyStore loadKeyStore() throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        try {
            // Loading with a null parameter initialises the provider-backed store. The three
            // checked failures are folded into KeyStoreException so that callers catch a single
            // type.
            keyStore.load(null);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new KeyStoreException("Exception loading keyStore", e);
        }
        return keyStore;
    }

    public static void addCertificate(byte[] certBytes, String alias) {
        try {
            // Parses the bytes as an X.509 certificate and stores it as a trusted certificate
            // entry under the alias. Any parse or store failure becomes a FatalError.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream stream = new ByteArrayInputStream(certBytes);
            Certificate certificate = certificateFactory.generateCertificate(stream);
            KeyStore keyStore = loadKeyStore();
            keyStore.setCertificateEntry(alias, certificate);

        } catch (KeyStoreException | CertificateException e) {
            LOG.error("Failed to generate certificate from bytes", e);
            throw new FatalError("Failed to generate certificate from bytes", e);
        }
    }

    public static X509Certificate getCertificate(String alias) {
        try {
            KeyStore keyStore = loadKeyStore();
            // Returns null when the alias has no certificate or when the store fails to load.
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            LOG.error("error getting certificate:", e);
            return null;
        }
    }

    private static byte[] derToAsn1PublicKey(byte[] derEncodedPublicKey) {
        // drops the 24-byte SubjectPublicKeyInfo header in front of the key itself
        if (derEncodedPublicKey.length < 24) {
            throw new IllegalArgumentException("derEncodedPublicKey is too short!");
        }
        // For example, a 294-byte input returns bytes 24 to 293, a 270-byte array. An input of
        // exactly 24 bytes returns an empty array.
        return Arrays.copyOfRange(derEncodedPublicKey, 24, derEncodedPublicKey.length);
    }

    public static KeyStore.PrivateKeyEntry getPrivateKey(String alias) {
        try {
            KeyStore keyStore = loadKeyStore();
            // Returns null for an absent alias or when the lookup fails.
            return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            LOG.error("error getting private key entry:", e);
            return null;
        }
    }

    public static byte[] getPublicKeyBytes(String alias) {
        try {
            KeyStore keyStore = loadKeyStore();
            // The public key is taken from the certificate stored under the alias, such as the
            // self-signed one that generateKeyPair creates. If there is no certificate, the method
            // returns null.
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate != null) {
                byte[] derEncodedPublicKey = certificate.getPublicKey().getEncoded();
                return derToAsn1PublicKey(derEncodedPublicKey);
            } else {
                return null;
            }
        } catch (KeyStoreException e) {
            LOG.error("error getting public key bytes:", e);
            return null;
        }
    }

    /**
     * generates a new keyPair with specified alias and returns its public key bytes.
     */
    public static byte[] generateKeyPair(Context context, String alias) {
        try {

            // The self-signed certificate is valid from now for forty years, with subject CN set
            // to the alias and serial number 10.
            Date start = new Date();
            Date end = new Date(start.getTime() + FORTY_YEARS_IN_MILLISECONDS);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start)
                    .setEndDate(end)
                    .build();

            // The RSA pair is generated inside the Android key store and saved under the alias,
            // where getPrivateKey and getPublicKeyBytes can later find it.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE);
            generator.initialize(spec);

            KeyPair keyPair = generator.generateKeyPair();
            return derToAsn1PublicKey(keyPair.getPublic().getEncoded());

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            LOG.error(e.getMessage(), e);
            throw new FatalError("Failed to generate keyPair", e);
        }
    }

    public static boolean deleteEntry(String alias) {
        try {
            KeyStore keyStore = loadKeyStore();
            // Returns true only when an entry existed and was removed, and false for an unknown
            // alias. Store failures throw FatalError.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                return true;
            } else {
                return false;
            }
        } catch (KeyStoreException e) {
            LOG.error(e.getMessage(), e);
            throw new FatalError("Failed to delete entry from keyStore", e);
        }

    }

    public static void resetKeyStore() {
        try {
            KeyStore keyStore = loadKeyStore();
            // The aliases are copied out first, so the enumeration is fully read before any entry
            // is deleted.
            ArrayList<String> aliases = new ArrayList<>();
            Enumeration<String> enumeration = keyStore.aliases();
            while(enumeration.hasMoreElements()){
                aliases.add(enumeration.nextElement());
            }
            for(String alias:aliases) {
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            LOG.error(e.getMessage(), e);
            throw new FatalError("Failed to reset keyStore", e);
        }

    }

    public static void copyPrivateKey(String existingAlias, String newAlias) {
        try {
            KeyStore keyStore = loadKeyStore();
            // The key is read with no password and stored under newAlias with a one-certificate
            // chain taken from newAlias itself. A certificate must therefore already be stored
            // under newAlias, for example by addCertificate.
            Key existingPrivateKey = keyStore.getKey(existingAlias, null);
            keyStore.setKeyEntry(newAlias, existingPrivateKey, null, new Certificate[]{keyStore.getCertificate(newAlias)});
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            LOG.error(e.getMessage(), e);
            throw new FatalError("failed to copy private key", e);
        }
    }

    /**
     * Display row for one key store alias. EntryType is privateKey, certificate or empty for a
     * readable entry, and stays null on the error path, where Description holds the error message.
     */
    public static class ProxyKeyStoreEntry {
        public String Alias;
        public String EntryType;
        public String Description;

        private ProxyKeyStoreEntry(String alias, String description) {
            Alias = alias;
            Description = description;
        }

        private ProxyKeyStoreEntry(String alias, KeyStore.Entry entry) {
            Alias = alias;
            String entryType = "";
            // The two checks are independent, so an entry matching neither, such as a secret key
            // entry, gets an empty type.
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                entryType += "privateKey";
            }
            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                entryType += "certificate";
            }
            EntryType = entryType;
            Description = "";
        }

    }


}
