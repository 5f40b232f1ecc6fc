/*
 * Thrown when the current state has no transition for the triggered event; the message names both.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

class StateTransitionDoesNotExistException extends Exception {

	private static final long serialVersionUID = 1L;
	
	StateTransitionDoesNotExistException(String state, String event) {
		super("Transition does not exist and is not allowed for state: " + state + " with event: " + event);
	}
}
