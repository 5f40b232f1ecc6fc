package com.mellarel.libcardreader

import android.os.Looper

/**
 * Picks the Android encoder on a device and Commons Codec on a plain JVM, so callers use the same
 * functions in unit tests.
 */
object Base64 {
  /**
   * Returns the Base64 encoding of the given [ByteArray] using no line separator and the standard alphabet.
   */
  fun encode(bytes: ByteArray): String {
    return impl.encode(bytes)
  }

  /**
   * Returns the Base64 encoding of the given byte array using the URL-safe alphabet, without padding or line separators.
   */
  fun encodeUrlSafe(bytes: ByteArray): String {
    return impl.encodeUrlSafe(bytes)
  }

  /**
   * Decodes the base64 string, returning raw bytes.
   */
  fun decode(string: String): ByteArray {
    return impl.decode(string)
  }

  /**
   * Decodes the base64 URL-safe string, returning raw bytes.
   */
  fun decodeUrlSafe(string: String): ByteArray {
    return impl.decodeUrlSafe(string)
  }

  interface Base64Impl {
    fun encode(bytes: ByteArray): String
    fun encodeUrlSafe(bytes: ByteArray): String
    fun decode(string: String): ByteArray
    fun decodeUrlSafe(string: String): ByteArray
  }

  internal class CommonsCodecBase64Impl : Base64Impl {
    override fun encode(bytes: ByteArray) =
        org.apache.commons.codec.binary.Base64.encodeBase64String(bytes)

    override fun encodeUrlSafe(bytes: ByteArray) =
        org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes)

    override fun decode(string: String) =
        org.apache.commons.codec.binary.Base64.decodeBase64(string)

    /**
     * Commons Codec decodeBase64 accepts both the standard and the URL-safe alphabet, so the same
     * call serves both.
     */
    override fun decodeUrlSafe(string: String) =
        org.apache.commons.codec.binary.Base64.decodeBase64(string)
  }

  internal class AndroidBase64Impl : Base64Impl {
    /**
     * NO_WRAP keeps the output on one line, as the Commons Codec encodeBase64String does.
     */
    override fun encode(bytes: ByteArray) =
        android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

    override fun encodeUrlSafe(bytes: ByteArray) =
        android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)

    override fun decode(string: String) =
        android.util.Base64.decode(string, android.util.Base64.DEFAULT)

    override fun decodeUrlSafe(string: String) =
        android.util.Base64.decode(string,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
        )
  }

  /** True when running outside Android, e.g. in unit tests where no main looper is available. */
  internal val isUnitTesting: Boolean by lazy {
    try {
      Looper.getMainLooper() == null
    } catch (e: NoClassDefFoundError) {
      // android classes are not present
      true
    } catch (e: RuntimeException) {
      // android classes are stubbed and not mocked
      true
    }
  }

  /**
   * Chosen once on first use and kept for the life of the process.
   */
  private val impl: Base64Impl by lazy { if (isUnitTesting) CommonsCodecBase64Impl() else AndroidBase64Impl() }
}
