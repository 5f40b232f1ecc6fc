/*
 * Decides whether to trust a server during TLS by comparing the leaf certificate's encoded public
 * key first with serverCert's key and then with a fixed list of Base64-encoded keys. A match with
 * either returns normally. Otherwise it logs the failure and throws CertificateException with a
 * message string taken from the session's context. Client-side checks are passed straight to
 * DefaultSession.validateCerts.
 */
package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.decodeBase64

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays

import javax.net.ssl.X509TrustManager

class ServerCertTrustManager(val serverCert: X509Certificate,
                             val session: DefaultSession) : X509TrustManager {

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        DefaultSession.validateCerts(chain, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // An empty chain or authType throws IllegalArgumentException before any key comparison,
        // not CertificateException.
        if (chain.isEmpty()) {
            throw IllegalArgumentException("Certificate chain is null or zero-length")
        }

        if (authType.isEmpty()) {
            throw IllegalArgumentException("AuthType is null or zero-length")
        }

        // We need to compare the supplied secure server certificate to the one loaded from source code
        // to determine whether it is a valid server.
        val cert = chain[0]
        // Only chain[0] is checked, by byte equality of encoded keys, so any certificate carrying
        // a matching key passes whatever its other fields.
        val publicKey = cert.publicKey.encoded

        if (Arrays.equals(publicKey, serverCert.publicKey.encoded)) {
            return
        }

        // Otherwise the public key must match one of the pinned keys
        val hostSPKIs = arrayOf(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuT3vu+gBf+5Jun7Quq0Yoqu9q5F0/hb1IBR/ACDtA5xkibyUGEtX64d4gXMIJUXNiqe230d/HQqDSVQ6CwBpLQ08f9Zo+qaXcf+0RBYKL3PlEbt59WP8jjA57XebvbfMtwDuSJD+uKkaPhvW9PImJSeVY8qOOVZseNAs3kYVRRcv9LRTL0d7qH3vGYW4FqQs7zTeOkgbW5TcJwhM4QXPkxF+aMWiFAqkHWJ6sznCDZpUzI1gDuWjKAu+IRjFPC6My5GDX6xfn871IhON/OuoiiKss2DIfXthgOgi7G862Knsaw4oqJ3w+mm9cUTeb13dM2rFe8JNcsYsc6E7dvcHJwIDAQAB",
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0thep49q3RFubxLc+DfENy5+FdiD0m7fanGJf9EDsakX9zvhUP+Kxb0lwAoylqYCI90sgoHofJW9fAu6jb9RqQWJwijEk8TrVaqDulfeDNs/wRzxYbWyS+D7q7P2oGsNPGDQLvUhSzZxwC46eLDG0ScpWxKtwrbck1BmmP7KuZaIOF2J6+cTR8coGVIAO1fTZ5+bvajaCkUv4VAzygqXENq8HYKJpiSD1hKg+Nd6Rixc8QrlQZtjSeZDfmQ89/bQ8Js9sQdLLMx1uWo66KXIsGJ/AVYMsijRX7NFskblP+69/uVrVDp8bwArMJ6LR9PFVRnJg0oC45q5+iCnE/Sk+QIDAQAB"
        )
                .map { decodeBase64(it) }
        // The pinned strings are decoded again on every call, and one exact byte match is enough
        // to accept.
        if (!hostSPKIs.any { Arrays.equals(it, publicKey) }) {
            DefaultSession.LOG.error("Untrusted server certificate. Server-provided certificate does not match expected certificate")
            throw CertificateException(session.mContext.getString(R.string.server_certificate_invalid_error))
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }
}
