/*
 * Wraps a public key generated in LocalKeyStore together with the alias it is stored under, so
 * callers can later hash the key or delete the entry; instances come only from create.
 */
package com.mellarel.security.commandcentremobile.login

import android.content.Context

import com.mellarel.security.commandcentremobile.LocalKeyStore
import com.mellarel.security.commandcentremobile.common.Util

import java.util.UUID

class ServerKeyPair private constructor(val publicKey: ByteArray, val keyStoreAlias: String) {
    companion object {
        fun create(context: Context): ServerKeyPair {
            // A random UUID with hyphens stripped gives a 32-character hex alias.
            val keyStoreAlias = UUID.randomUUID().toString().replace("-", "")
            val publicKey = LocalKeyStore.generateKeyPair(context, keyStoreAlias)

            return ServerKeyPair(publicKey, keyStoreAlias)
        }
    }

    /**
     * Gets the SHA 256 hash of the public key.
     */
    val sha256PublicKeyHash: ByteArray
        get() = Util.sha256Hash(publicKey)

    fun deleteFromKeyStore() {
        LocalKeyStore.deleteEntry(keyStoreAlias)
    }
}
