/*
 * Acts as a TLS key manager that always presents one fixed client certificate and private key. The
 * client alias methods always answer "client", and getPrivateKey and getCertificateChain resolve
 * that alias. The server alias methods answer "server", which getPrivateKey does not accept.
 */
package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.FatalError

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

import javax.net.ssl.X509ExtendedKeyManager

class ClientKeyManager(
        private val clientCert: X509Certificate,
        private val privateKey: PrivateKey) : X509ExtendedKeyManager() {

    /**
     * The alias is ignored, so every alias, including null or "server", yields a one-element chain
     * holding only clientCert.
     */
    override fun getCertificateChain(alias: String?): Array<out X509Certificate> {
        return arrayOf(clientCert)
    }

    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<out String>? {
        return arrayOf("client")
    }

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<out String>? {
        return arrayOf("server")
    }

    override fun getPrivateKey(alias: String?): PrivateKey? {
        if (alias == "client") {
            return privateKey
        } else {
            // Any alias other than "client", including null or "server", raises FatalError instead
            // of returning null.
            throw FatalError("X509ExtendedKeyManager is asking for privateKey with unknown alias %s. Expecting it to ask for %s".format(alias, "client"))
        }
    }

    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? {
        return "client"
    }

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? {
        return "server"
    }

}
