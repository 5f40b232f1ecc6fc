/*
 * Receives a search config, a cardholder and an int position; each implementer decides what the
 * transition does.
 */
package com.mellarel.security.commandcentremobile.cardholders;

public interface CardholderTransitionDelegate {
    void transition(CardholderSearchConfig config, Cardholder item, int position);
}
