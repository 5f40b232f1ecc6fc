/*
 * Sealed choice between carrying master key bytes directly or carrying a Link; a when over it can
 * cover both cases exhaustively.
 */
package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.common.Link

sealed class MifarePlusDesfireKeyMethod {
    class MasterKey(val masterKeyData: ByteArray) : MifarePlusDesfireKeyMethod()
    class ServerSideDiversify(val link: Link) : MifarePlusDesfireKeyMethod()
}
