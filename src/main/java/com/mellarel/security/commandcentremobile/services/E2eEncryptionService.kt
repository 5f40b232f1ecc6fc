package com.mellarel.security.commandcentremobile.services

import android.content.pm.PackageManager
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.Preferences
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.decodeBase64
import com.mellarel.security.commandcentremobile.common.encodeBase64
import com.mellarel.security.libasn.AsnObject
import com.mellarel.security.libasn.AsnTag
import com.google.android.gms.common.util.ArrayUtils

import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.util.Arrays
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.interfaces.ECPrivateKey
import org.bouncycastle.jce.interfaces.ECPublicKey
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec
import org.bouncycastle.jce.spec.ECParameterSpec
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import org.bouncycastle.jce.spec.ECPublicKeySpec
import org.slf4j.LoggerFactory

/**
 * Service for E2E encryption with the Command Centre Server. Uses AES-CBC-128 for encryption & ECDH with P-256 curve for key agreement
 */
class E2eEncryptionService(private val mPreferences: Preferences) {
  private var mKeyPair: KeyPair? = null

  /**
   * The getInstance calls pass the provider name "BC", so they resolve to the BouncyCastleProvider
   * registered here. Each new instance of this class replaces it again.
   */
  init {
    // Replace any existing BC provider with a fresh one
    Security.removeProvider(PROVIDER)
    Security.addProvider(BouncyCastleProvider())
  }

  /**
   * ASN.1 Encode and encrypt the data passed.
   * @param data clear data to encrypt
   * @param sitePublicKey the site's public encryption key
   * @return DER encoded ASN.1 Byte array in the form:
   *
   *  SEQUENCE {
   *    OID (E2E) = 1.2.999.6.9.1
   *    SEQUENCE {
   *      OID (Ciphertext) = 1.2.999.6.9.1.3
   *      Bitstring (Ciphertext bytes)
   *    },
   *    SEQUENCE {
   *      OID (IV) = 1.2.999.6.9.1.2
   *      Bitstring (IV bytes)
   *    },
   *    SEQUENCE {
   *      OID (Client's public key) = 1.2.999.6.9.1.1
   *      Bitstring (ECDH public key bytes)
   *    },
   *    SEQUENCE {
   *      OID (HMAC) = 1.2.999.6.9.1.4
   *      Bitstring (HMAC-SHA256 32 bytes
   *    }
   *  }
   *
   */
  fun encrypt(data: ByteArray, sitePublicKey: ByteArray): ByteArray {
    // Assign an IV for AES-CBC
    val ivBytes = getRandomBytes()

    // Get an ephemeral key
    val keyPair = generateKeyPair()
    // This private key is per message and never stored, so output from encrypt cannot be decrypted
    // by this client.
    val privateKey = keyPair.private

    // Establish a shared secret between the site public key & ephemeral private key
    val parsedPublicKey = parsePublicKeyBytes(sitePublicKey)
    val sharedSecret = createSharedSecret(privateKey, parsedPublicKey)

    // Ensure expected shared secret length
    Util.Assert(sharedSecret.size == 32)

    // define the secret key for AES
    val aesSecretKeySpec = SecretKeySpec(sharedSecret.copyOfRange(0, 16), "AES")

    // Encrypt using AES-CBC
    val cipherTextBytes = encryptUsingAes(data, aesSecretKeySpec, ivBytes)

    // Get the client's public key for transmission to the server (QB)
    val clientPublicKey = (keyPair.public as ECPublicKey).q.getEncoded(false)

    // Generate a HMAC using ciphertext, ivbytes, clientpublickey for sending to the server (MACB)
    val hmacKeyBytes = sharedSecret.copyOfRange(16, 32)

    // The HMAC covers ciphertext, then IV, then the 65-byte public key, in that order. verifyHmac
    // concatenates in the same order, and the other side must too, or every tag mismatches.
    val macBytes = ArrayUtils.concatByteArrays(cipherTextBytes, ivBytes, clientPublicKey)
    val hmacBytes = hmac(hmacKeyBytes, macBytes)

    val asnObject = AsnObject.sequence(
      AsnObject.objectIdentifier("1.2.999.6.9.1"),
      AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.9.1.3"), AsnObject.bitString(cipherTextBytes)),
      AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.9.1.2"), AsnObject.bitString(ivBytes)),
      AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.9.1.1"), AsnObject.bitString(clientPublicKey)),
      AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.9.1.4"), AsnObject.bitString(hmacBytes))
    )

    // The result is DER-encoded and laid out as in the doc comment above.
    return asnObject.derEncode()
  }

  /**
   * ASN.1 Decode and decrypt the data passed, expects Command Centre server public key.
   * The HMAC is verified before attempting decryption.
   * @param data DER encoded ASN.1 Byte array in the form:
   *
   *    SEQUENCE {
   *      OID (E2E) = 1.2.999.6.9.1
   *      SEQUENCE {
   *        OID (Ciphertext) = 1.2.999.6.9.1.3
   *        Bitstring (Ciphertext bytes)
   *      },
   *      SEQUENCE {
   *        OID (IV) = 1.2.999.6.9.1.2
   *        Bitstring (IV bytes)
   *      },
   *      SEQUENCE {
   *        OID (Client's public key) = 1.2.999.6.9.1.1
   *        Bitstring (ECDH public key bytes)
   *      },
   *      SEQUENCE {
   *        OID (HMAC) = 1.2.999.6.9.1.4
   *        Bitstring (HMAC-SHA256 32 bytes
   *      }
   *    }
   * @return clear byte array
   */
  fun decrypt(data: ByteArray): ByteArray {
    var cipherTextBytes: ByteArray? = null
    var ivBytes: ByteArray? = null
    var serverEphemeralPublicKeyBytes: ByteArray? = null
    var hmacBytes: ByteArray? = null

    val e2eObject = AsnObject.derDecode(data)

    if (e2eObject == null || e2eObject.tag != AsnTag.Simple.SEQUENCE || e2eObject.children == null)
      throw InvalidParameterException("data was not an E2E ASN Object")

    val messageIterator = e2eObject.children!!.iterator()

    if (!messageIterator.hasNext())
      throw Exception("Invalid E2E message received - no leading message oid")

    // A leading child with no value decodes as an empty array, which cannot equal the message OID
    // and so is rejected below.
    val versionBytes = messageIterator.next().value ?: ByteArray(0)
    val versionString = AsnObject.decodeObjectIdentifier(versionBytes)

    if (versionString != "1.2.999.6.9.1")
      throw Exception("Invalid E2E message received - bad message oid")

    // Children that are not a SEQUENCE with an OID and a value are skipped, as are unknown OIDs. A
    // repeated OID overwrites the earlier one.
    while (messageIterator.hasNext()) {
      val asnObject = messageIterator.next()

      if (asnObject.tag != AsnTag.Simple.SEQUENCE || asnObject.children == null)
        continue

      val objectIterator = asnObject.children!!.iterator()

      if (!objectIterator.hasNext())
        continue

      val contentType = AsnObject.decodeObjectIdentifier(objectIterator.next().value ?: ByteArray(0))

      if (!objectIterator.hasNext())
        continue

      val objectBytes = objectIterator.next().value ?: ByteArray(0)

      when (contentType) {
        "1.2.999.6.9.1.3" -> cipherTextBytes = objectBytes
        "1.2.999.6.9.1.2" -> ivBytes = objectBytes
        "1.2.999.6.9.1.1" -> serverEphemeralPublicKeyBytes = objectBytes
        "1.2.999.6.9.1.4" -> hmacBytes = objectBytes
        else -> continue
      }
    }

    // All four parts are required. A message missing any of them fails here, before any key work.
    if (cipherTextBytes == null || ivBytes == null || serverEphemeralPublicKeyBytes == null || hmacBytes == null)
      throw Exception("Failed to deserialize E2e ASN Object correctly")

    // Parse the site public ephemeral key
    val parsedPublicKey = parsePublicKeyBytes(serverEphemeralPublicKeyBytes)

    // Get client private key
    val keyPair = getKeyPair()

    // Establish a shared secret between the site public ephemeral key & client private key
    val sharedSecret = createSharedSecret(keyPair.private, parsedPublicKey)

    // Ensure expected shared secret length
    Util.Assert(sharedSecret.size == 32)

    // verify HMAC
    if (!verifyHmac(cipherTextBytes, ivBytes, serverEphemeralPublicKeyBytes, hmacBytes, sharedSecret.copyOfRange(16, 32)))
      // The HMAC is checked before any AES work, so altered ciphertext or IV is rejected before
      // CBC padding is ever examined.
      throw Exception("HMAC verification failed. Aborting decryption")

    // define the secret key for AES
    val secretKeySpec = SecretKeySpec(sharedSecret.copyOfRange(0, 16), "AES")

    // Decrypt using AES-CBC
    return decryptUsingAes(cipherTextBytes, secretKeySpec, ivBytes)
  }

  /**
   * Get the client's public key as an uncompressed EC point
   * @return Byte Array representing the public key
   */
  fun getClientPublicKey(): ByteArray = (getKeyPair().public as ECPublicKey).q.getEncoded(false)

  /**
   * Gets a Keypair from existing or create a new one
   * @return Existing or new keypair
   */
  private fun getKeyPair(): KeyPair {
    // Once a pair is cached, later calls skip the keystore and preferences entirely.
    mKeyPair?.also { return it }

    mPreferences.encryptedE2eSecretKey?.also { base64E2eString ->

      val algorithm = base64E2eString.substring(0, 4)
      // The stored string is a 4-character prefix ("AES-" or "RSA-") followed by base64, for
      // example "AES-" + base64(ciphertext). A stored string shorter than 4 characters makes
      // substring throw.
      val base64Secret = base64E2eString.substring(4)
      val encryptedBytes = decodeBase64(base64Secret)

      val secretBytes =
        when (algorithm) {
          // The AES path needs the IV saved by encryptSecretKeyUsingAes. getSecretKeyIv throws
          // FatalError if it is absent.
          AES_IDENTIFIER -> decryptUsingAes(encryptedBytes, getAesEcEncryptorKey(), getSecretKeyIv())
          RSA_IDENTIFIER -> decryptUsingRsa(encryptedBytes, getRsaEcEncryptorKey())
          else -> {
            // Saved secret key is corrupt. Remove it and fail
            mPreferences.encryptedE2eSecretKey = null
            // An unrecognised prefix clears the stored key, so the next call falls through to
            // generating and saving a fresh pair.
            throw InvalidKeyException("Encrypted secret key is corrupted", null)
          }
        }

      // Create a private key object using the decrypted secret
      val secretKey = KeyFactory.getInstance(EC_ALGORITHM_STRING, PROVIDER)
        .generatePrivate(ECPrivateKeySpec(BigInteger(secretBytes), ecParameterSpec)) as ECPrivateKey

      LOG.trace("Existing EC Keypair restored from preferences")

      return KeyPair(calculatePublicKeyFromSecret(secretKey) as ECPublicKey, secretKey).also {
        mKeyPair = it
      }
    }

    // If we haven't returned yet, it means the key hasn't been generated before.
    // Generate a new key pair, save & restore it
    val keyPair = generateKeyPair()
    val secretKey = keyPair.private as ECPrivateKey

    val keyString =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // d.toByteArray() is big-endian two's complement, so it is 33 bytes when the top bit of d
        // is set, for example a leading 0x00 before 32 key bytes. BigInteger(secretBytes) on
        // restore reads that same form back.
        AES_IDENTIFIER + encodeBase64(encryptSecretKeyUsingAes(secretKey.d.toByteArray(), getAesEcEncryptorKey()))
      }
      else {
        RSA_IDENTIFIER + encodeBase64(encryptUsingRsa(secretKey.d.toByteArray(), getRsaPublicKey()))
      }

    // The encrypted secret is persisted before the pair is cached, so a later process restores
    // this same pair instead of generating another.
    mPreferences.encryptedE2eSecretKey = keyString

    LOG.trace("New EC Keypair generated and stored in preferences")

    mKeyPair = keyPair

    return keyPair
  }

  /**
   * Generate a new KeyPair object
   * @return KeyPair object
   */
  fun generateKeyPair(): KeyPair {
    // The 256-bit size selects a P-256 key from the BC generator.
    val generator = KeyPairGenerator.getInstance(EC_ALGORITHM_STRING, PROVIDER)

    // initialize the key generator and generate KeyPair
    generator.initialize(256)
    return generator.generateKeyPair()
  }

  /**
   * Calculate public key using the private key
   * @param privateKey Key to use for public key generation
   * @return Public key
   */
  private fun calculatePublicKeyFromSecret(privateKey: Key): Key {
    // This cast makes privateKey usable as ECPrivateKey for the d access below.
    privateKey as ECPrivateKey
    return KeyFactory
      .getInstance(EC_ALGORITHM_STRING, PROVIDER)
      .generatePublic(ECPublicKeySpec(ecParameterSpec.g.multiply(privateKey.d), ecParameterSpec))
  }

  /**
   * Encrypt bytes using an AES key, saving the generated IV to preferences
   * @param clearBytes bytes to encrypt
   * @param key Key for AES encryption
   * @return encrypted bytes
   */
  private fun encryptSecretKeyUsingAes(clearBytes: ByteArray, key: Key): ByteArray {
    // Encrypt using AES-CBC
    val cipher = Cipher.getInstance(AES_TRANSFORMATION)
    // No IV is passed, so the cipher picks a random one. It must be read back from cipher.iv and
    // stored, or the secret can never be decrypted.
    cipher.init(Cipher.ENCRYPT_MODE, key)

    // This overwrites any earlier IV, so only the most recently stored secret key can be
    // decrypted.
    mPreferences.encryptedE2eSecretKeyIv = encodeBase64(cipher.iv)

    return cipher.doFinal(clearBytes)
  }

  /**
   * Get the IV bytes used to encrypt the secret key
   * @return IV bytes
   */
  private fun getSecretKeyIv(): ByteArray {
    val iv = mPreferences.encryptedE2eSecretKeyIv

    if (iv == null)
      throw FatalError("No IV saved for encrypted E2E secret key")

    return decodeBase64(iv)
  }

  /**
   * Get or create the AES key used to encrypt the client's EC Private Key
   * @return AES key
   */
  private fun getAesEcEncryptorKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)

    // Try and restore existing key
    val keyEnum = keyStore.aliases()
    while (keyEnum.hasMoreElements()) {
      val alias = keyEnum.nextElement()

      // A key already under this alias is reused, so data wrapped in an earlier run stays
      // decryptable.
      if (alias == EC_AES_ENCRYPTION_KEY_ALIAS) {
        // Return existing key
        return keyStore.getKey(EC_AES_ENCRYPTION_KEY_ALIAS, null) as SecretKey
      }
    }

    // Otherwise we need to create a new AES key
    val keyGenerator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
    )

    val builder = KeyGenParameterSpec.Builder(
      EC_AES_ENCRYPTION_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)

    // There's a strongbox_keystore feature available on some newer phones
    // Put the key inside that if available
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
      ServiceLocator.context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    ) {
      LOG.trace("Generating Keypair using Strongbox.")
      builder.setIsStrongBoxBacked(true)
      keyGenerator.init(builder.build())

      // If StrongBox generation throws, the same builder is reused with StrongBox turned off.
      // keyGenerator is re-initialised before the retry.
      return try {
        keyGenerator.generateKey()
      }
      catch (e: Exception) {
        // Generating key using strongbox failed
        LOG.error("Unable to generate key using Strongbox. Generating without", e)
        builder.setIsStrongBoxBacked(false)
        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
      }
    }

    LOG.trace("Generating Keypair. Phone does not support Strongbox.")
    keyGenerator.init(builder.build())

    return keyGenerator.generateKey()
  }

  /**
   * Generate an RSA keypair
   * @return RSA KeyPair object
   */
  private fun generateRsaKeyPair(): KeyPair {
    val start = Calendar.getInstance()
    val end = Calendar.getInstance()
    // The certificate is valid for 30 years from now.
    end.add(Calendar.YEAR, +30)

    val serialNumber = BigInteger.valueOf(Math.abs(SecureRandom().nextLong()))

    val keyPairGeneratorSpec = KeyPairGeneratorSpec.Builder(ServiceLocator.context)
      .setAlias(RSA_EC_ENCRYPTOR_KEY_ALIAS)
      .setKeySize(2048)
      .setSubject(X500Principal("CN=Example Vendor , O=EXV C=NZ"))
      .setSerialNumber(serialNumber)
      .setStartDate(start.time)
      .setEndDate(end.time)
      .build()

    val rsaKeyPairGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
    rsaKeyPairGen.initialize(keyPairGeneratorSpec)

    return rsaKeyPairGen.generateKeyPair()
  }

  /**
   * Get the public key stored by the Android keystore
   * @return RSA Public Key
   */
  private fun getRsaPublicKey(): PublicKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)

    // Try and restore existing key
    val keyEnum = keyStore.aliases()
    while (keyEnum.hasMoreElements()) {
      val alias = keyEnum.nextElement()

      if (alias == RSA_EC_ENCRYPTOR_KEY_ALIAS) {
        // Return public key
        return keyStore.getCertificate(RSA_EC_ENCRYPTOR_KEY_ALIAS).publicKey
      }
    }

    return generateRsaKeyPair().public
  }

  /**
   * Get the private key used to decrypt the client's EC private key
   * @return RSA Private Key
   */
  private fun getRsaEcEncryptorKey(): PrivateKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)

    // Try and restore existing key
    val keyEnum = keyStore.aliases()
    while (keyEnum.hasMoreElements()) {
      val alias = keyEnum.nextElement()

      if (alias == RSA_EC_ENCRYPTOR_KEY_ALIAS) {
        // Return private key
        return keyStore.getKey(RSA_EC_ENCRYPTOR_KEY_ALIAS, null) as PrivateKey
      }
    }

    // Return generated private key
    return generateRsaKeyPair().private
  }

  companion object {
    private val LOG = LoggerFactory.getLogger(E2eEncryptionService::class.java)!!
    /**
     * This one algorithm name is used with the BC provider for key generation, key parsing and key
     * agreement.
     */
    private const val EC_ALGORITHM_STRING = "ecdh"
    private const val AES_TRANSFORMATION = "AES/CBC/PKCS7Padding"
    private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    private const val ELLIPTIC_CURVE_NAME = "secp256r1"
    /**
     * Both prefixes are exactly 4 characters, matching substring(0, 4) in getKeyPair.
     */
    private const val AES_IDENTIFIER = "AES-"
    private const val RSA_IDENTIFIER = "RSA-"
    private const val EC_AES_ENCRYPTION_KEY_ALIAS = "EcAesKey"
    private const val RSA_EC_ENCRYPTOR_KEY_ALIAS = "EcRsaKey"
    private const val PROVIDER = "BC"

    /**
     * secp256r1 is the P-256 curve named in the class comment.
     */
    private val ecNamedCurveParameterSpec: ECNamedCurveParameterSpec = ECNamedCurveTable.getParameterSpec(ELLIPTIC_CURVE_NAME)
    /**
     * The curve parameters are copied into a plain ECParameterSpec that carries no curve name.
     * This spec is used for every key built here.
     */
    private val ecParameterSpec: ECParameterSpec = ECParameterSpec(
      ecNamedCurveParameterSpec.curve,
      ecNamedCurveParameterSpec.g,
      ecNamedCurveParameterSpec.n,
      ecNamedCurveParameterSpec.h
    )

    /**
     * Encrypt bytes using an AES key
     * @param clearBytes bytes to encrypt
     * @param secretKeySpec Key spec for AES encryption
     * @return encrypted bytes
     */
    private fun encryptUsingAes(clearBytes: ByteArray, secretKeySpec: SecretKeySpec, ivBytes: ByteArray): ByteArray {
      // Encrypt using AES-CBC
      val cipher = Cipher.getInstance(AES_TRANSFORMATION)
      val ivParameterSpec = IvParameterSpec(ivBytes)
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)

      return cipher.doFinal(clearBytes)
    }

    /**
     * Decrypt bytes using an AES key
     * @param cipherBytes bytes to decrypt
     * @param secretKey Key for AES decryption
     * @return decrypted bytes
     */
    private fun decryptUsingAes(cipherBytes: ByteArray, secretKey: Key, ivBytes: ByteArray): ByteArray {
      // Decrypt using AES-CBC
      val cipher = Cipher.getInstance(AES_TRANSFORMATION)
      cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(ivBytes))

      return cipher.doFinal(cipherBytes)
    }

    /**
     * Encrypt bytes using an RSA key. Use the public key for Encryption
     * @param clearBytes bytes to encrypt
     * @param secretKey Key for RSA encryption
     * @return encrypted bytes
     */
    private fun encryptUsingRsa(clearBytes: ByteArray, secretKey: Key): ByteArray {
      // Encrypt using RSA
      val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
      cipher.init(Cipher.ENCRYPT_MODE, secretKey)

      return cipher.doFinal(clearBytes)
    }

    /**
     * decrypt bytes using an RSA key
     * @param cipherBytes bytes to decrypt
     * @param secretKey Key for RSA decryption
     * @return decrypted bytes
     */
    private fun decryptUsingRsa(cipherBytes: ByteArray, secretKey: Key): ByteArray {
      // Decrypt using RSA
      val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
      cipher.init(Cipher.DECRYPT_MODE, secretKey)

      return cipher.doFinal(cipherBytes)
    }

    /**
     * Generate a Public Key object using a byte array. The byte array should be the encoded EC point of the
     * public key
     * @param publicKeyBytes byte array representing public key (usually during decryption)
     * @return Public Key object
     */
    private fun parsePublicKeyBytes(publicKeyBytes: ByteArray): Key {
      // decodePoint takes an encoded point (0x04 prefix for uncompressed) and throws if the bytes
      // are not a valid encoding for this curve.
      return KeyFactory
        .getInstance(EC_ALGORITHM_STRING, PROVIDER)
        .generatePublic(ECPublicKeySpec(ecNamedCurveParameterSpec.curve.decodePoint(publicKeyBytes), ecParameterSpec))
    }

    /**
     * Creates a shared secret between a public key and private key
     * @param privateKey Private half of key pair
     * @param publicKey Public half of key pair
     * @return SHA-256 hashed shared secret byte array
     */
    private fun createSharedSecret(privateKey: Key, publicKey: Key): ByteArray {
      val keyAgreement = KeyAgreement.getInstance(EC_ALGORITHM_STRING, PROVIDER)
      keyAgreement.init(privateKey)
      keyAgreement.doPhase(publicKey, true)

      // Derive the raw ECDH shared secret
      val generateKey = keyAgreement.generateSecret("AES")

      // Now hash the shared secret with SHA_256 and return the hash
      val digest = MessageDigest.getInstance("SHA-256").digest(generateKey.encoded)

      return digest
    }

    /**
     * HMAC-SHA256 output is 32 bytes, whatever the key or input length.
     */
    private fun hmac(key: ByteArray, bytes: ByteArray): ByteArray {
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(key, "HmacSHA256"))

      return mac.doFinal(bytes)
    }

    private fun verifyHmac(
      cipherTextBytes: ByteArray,
      ivBytes: ByteArray,
      ephemeralPublicKeyBytes: ByteArray,
      passedHmacBytes: ByteArray,
      sharedSecretMacBytes: ByteArray
    ): Boolean {
      val macBytes = ArrayUtils.concatByteArrays(cipherTextBytes, ivBytes, ephemeralPublicKeyBytes)
      val hmacBytes = hmac(sharedSecretMacBytes, macBytes)

      Util.Assert(hmacBytes.size == 32)
      // Arrays.equals returns false when the lengths differ, so a truncated tag fails.
      return Arrays.equals(hmacBytes, passedHmacBytes)
    }

    private fun getRandomBytes(): ByteArray {
      val secureRandom = SecureRandom()
      // CBC needs an IV equal to the 16-byte AES block size.
      val ivBytes = ByteArray(16)
      secureRandom.nextBytes(ivBytes)
      return ivBytes
    }
  }
}
