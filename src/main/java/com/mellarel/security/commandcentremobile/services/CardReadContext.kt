/*
 * Pairs an optional card serial number with a read state; timedOut is one shared instance.
 */
package com.mellarel.security.commandcentremobile.services

class CardReadContext(var csn: ByteArray? = null, var state: CardReadState) {

    companion object {
        val timedOut = CardReadContext(null, CardReadState.Error(CardReadTimedOutError()))
    }
}
