/*
 * Steps of a card read. Start may carry a completion handler for the AccessResult, and
 * Authenticate passes card data to a handler. Done carries card data, and Error carries a
 * Throwable.
 */
package com.mellarel.security.commandcentremobile.services

import com.mellarel.libcardreader.CardDataExtended

sealed class CardReadState {

    class Start(val completionHandler: ((AccessResult) -> Unit)? = null): CardReadState()

    class Authenticate(val cardDataExtended: CardDataExtended, val authenticateHandler: (Map<String, Any?>) -> Unit): CardReadState()

    class Done(val cardDataExtended: CardDataExtended): CardReadState()

    class Error(val error: Throwable): CardReadState()
}
