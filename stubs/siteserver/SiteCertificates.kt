/*
 * Stand-in for: the site server's certificate authority. A real site server holds a TLS server
 * certificate and signs a client certificate for each device it enrols. Here both are made at run
 * time with BouncyCastle: one RSA key pair whose self-signed certificate (valid for 127.0.0.1 and
 * localhost) is the TLS server certificate, signs the E2E site key, and issues the client
 * certificates. Nothing is read from or written to disk.
 */
package siteserver

import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

class SiteCertificates(siteName: String) {
    val serverKeyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val serverName = X500Name("CN=$siteName, O=Stand-in site server")
    private val random = SecureRandom()

    val serverCertificate: X509Certificate = run {
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(
            serverName, BigInteger.valueOf(random.nextLong() and Long.MAX_VALUE),
            Date(now - DAY), Date(now + 365 * DAY), serverName,
            SubjectPublicKeyInfo.getInstance(serverKeyPair.public.encoded))
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        builder.addExtension(Extension.keyUsage, true,
            KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment or KeyUsage.keyCertSign))
        builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
            GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost"))))
        sign(builder)
    }

    /**
     * Issues a client certificate for a device's RSA public key, sent as the client sends it: the
     * PKCS#1 RSAPublicKey, without the SubjectPublicKeyInfo header.
     */
    fun issueClientCertificate(rsaPublicKey: ByteArray, deviceName: String): X509Certificate {
        val now = System.currentTimeMillis()
        val keyInfo = SubjectPublicKeyInfo(AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaPublicKey)
        val builder = X509v3CertificateBuilder(
            serverName, BigInteger.valueOf(random.nextLong() and Long.MAX_VALUE),
            Date(now - DAY), Date(now + 365 * DAY), X500Name("CN=" + deviceName.replace(Regex("[,=+<>#;\"\\\\]"), " ")),
            keyInfo)
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
        return sign(builder)
    }

    /** TLS for the server side: presents the server certificate, accepts client certificates it issued. */
    fun serverSslContext(): SSLContext {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("server", serverKeyPair.private, PASSWORD, arrayOf(serverCertificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val issuedByThisSite = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                try {
                    chain[0].verify(serverCertificate.publicKey)
                    chain[0].checkValidity()
                } catch (e: Exception) {
                    throw CertificateException("client certificate was not issued by this site", e)
                }
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) =
                throw CertificateException("server side only")

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(serverCertificate)
        }
        return SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(issuedByThisSite), random) }
    }

    private fun sign(builder: X509v3CertificateBuilder): X509Certificate {
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(serverKeyPair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    companion object {
        private const val DAY = 24L * 60 * 60 * 1000
        private val PASSWORD = "stand-in".toCharArray()

        /** The PKCS#1 RSAPublicKey inside a certificate's SubjectPublicKeyInfo, as the client hashes it. */
        fun rsaPublicKeyBytes(certificate: X509Certificate): ByteArray =
            SubjectPublicKeyInfo.getInstance(certificate.publicKey.encoded).publicKeyData.bytes

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    }
}
