/*
 * Implements Base64Impl with Apache Commons Codec's static Base64 helpers instead of the Android
 * framework class.
 */
package com.mellarel.security.commandcentremobile.common

internal class CommonsCodecBase64Impl : Base64Impl {
    override fun encodeBase64(bytes: ByteArray): String {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(bytes)
    }

    override fun encodeBase64UrlSafe(bytes: ByteArray): String {
        // Commons Codec emits URL-safe output without padding or line breaks.
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes)
    }

    override fun decodeBase64(string: String): ByteArray {
        return org.apache.commons.codec.binary.Base64.decodeBase64(string)
    }

    override fun decodeBase64UrlSafe(string: String): ByteArray {
        // The same decoder serves both forms because Commons Codec decoding accepts both
        // alphabets.
        return org.apache.commons.codec.binary.Base64.decodeBase64(string)
    }
}
