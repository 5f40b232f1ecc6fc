/*
 * Thrown while transitions are being defined, when a from-state and event pair already has one;
 * the message names the from-state, the event and the target state.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

class InvalidStateTransitionException extends Exception {
	InvalidStateTransitionException(final String toState, final String fromState, final String event) {
		super("Transition is already assigned to an existing event for: " + fromState + " with " + event + " to " + toState);
	}
}
