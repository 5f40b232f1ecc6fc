/*
 * Implements Base64Impl with android.util.Base64, encoding plain Base64 without line breaks, and
 * URL-safe Base64 without padding or line breaks.
 */
package com.mellarel.security.commandcentremobile.common

import android.util.Base64

internal class AndroidBase64Impl : Base64Impl {
    override fun encodeBase64(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    override fun encodeBase64UrlSafe(bytes: ByteArray): String {
        // URL_SAFE uses - and _ in place of + and /; NO_PADDING drops trailing = signs.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    override fun decodeBase64(string: String): ByteArray {
        return Base64.decode(string, Base64.DEFAULT)
    }

    override fun decodeBase64UrlSafe(string: String): ByteArray {
        return Base64.decode(string, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
