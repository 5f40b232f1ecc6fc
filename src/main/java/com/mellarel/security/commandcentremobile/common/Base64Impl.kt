/*
 * Declares standard and URL-safe Base64 encoding and decoding, which AndroidBase64Impl and
 * CommonsCodecBase64Impl implement.
 */
package com.mellarel.security.commandcentremobile.common

internal interface Base64Impl {
    fun encodeBase64(bytes: ByteArray): String
    fun encodeBase64UrlSafe(bytes: ByteArray): String
    fun decodeBase64(string: String): ByteArray
    fun decodeBase64UrlSafe(string: String): ByteArray
}
