/*
 * Bit flags for cardholder screen modes, combinable with bitwise or.
 */
package com.mellarel.security.commandcentremobile.cardholders

object CardholderScreenOption {
    const val UNSPECIFIED = 0x0000
    const val MANUAL_SEARCH = 0x0001
    const val CARD_READ = 0x0002
    /**
     * Both bits set, giving 3.
     */
    const val MANUAL_SEARCH_AND_CARD_READ = MANUAL_SEARCH or CARD_READ
    const val LINKED_CARDHOLDER = 0x0004
    const val CONTROLLED_CHALLENGE = 0x0008
    /**
     * Same value as CONTROLLED_CHALLENGE, so the two cannot be told apart.
     */
    const val HANDHELD_READER = CONTROLLED_CHALLENGE
    const val TAGBOARD = 0x0010
}
