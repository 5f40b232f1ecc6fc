package com.mellarel.security.commandcentremobile.services.bluetooth;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.HashMap;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * StateMachine is a simple implementation of an enum driven state machine
 *
 * @param <TState> Enum type representing output state
 * @param <TEvent> Enum type representing input event
 */
class StateMachine<TState extends Enum<TState>, TEvent extends Enum<TEvent>> {
	private TState mCurrentState;
	/**
	 * Keyed by from-state and event. Each value holds the destination state and its entry action.
	 */
	private HashMap<Integer, StateMachine<TState, TEvent>.StateTransition> mTransitionStateMap = new HashMap<>();
	/**
	 * New subscribers get the latest entered state replayed. The initial state is never emitted,
	 * because it is set without enterState.
	 */
	private BehaviorSubject<TState> mStateChanges = BehaviorSubject.create();

	StateMachine(TState initialState) {
		mCurrentState = initialState;
	}

	/**
	 * Only the transitions are cleared; the current state and the state stream remain.
	 */
	void dispose() {
		mTransitionStateMap.clear();
	}

	TState getCurrentState() {
		return mCurrentState;
	}

	public Observable<TState> getStateChanges() {
		return mStateChanges;
	}

	/**
	 * From #fromState transition to #toState, when #event occurs
	 *
	 * @param fromState  State to transition from
	 * @param toState    State to transition to
	 * @param event      Event to trigger transition
	 * @param transition Action to call when state is entered
	 * @return StateMachine used for fluent definitions
	 * @throws InvalidStateTransitionException if the state and event already have a transition
	 */
	private StateMachine<TState, TEvent> transitionTo(TState toState, TState fromState, TEvent event, TransitionAction transition) throws InvalidStateTransitionException {
		// A duplicate throws instead of overwriting, so each state and event pair has exactly one
		// destination.
		int key = getTransitionMapKey(fromState, event);
		if (mTransitionStateMap.containsKey(key)) {
			throw new InvalidStateTransitionException(toState.name(), fromState.name(), event.name());
		}
		mTransitionStateMap.put(key, new StateTransition(toState, transition));
		return this;
	}

	/**
	 * From each of #fromState transition to #toState, when #event occurs
	 *
	 * @param fromState  States to transition from
	 * @param toState    State to transition to
	 * @param event      Event to trigger transition
	 * @param transition Action to call when state is entered
	 * @return StateMachine used for fluent definitions
	 * @throws InvalidStateTransitionException if a state and event already have a transition
	 */
	private StateMachine<TState, TEvent> transitionTo(TState toState, TState[] fromState, TEvent event, TransitionAction transition) throws InvalidStateTransitionException {
		// Stops at the first duplicate, and transitions already added for earlier states in the
		// array stay registered.
		for (final TState state : fromState) {
			transitionTo(toState, state, event, transition);
		}
		return this;
	}

	private StateMachine<TState, TEvent>.TransitionBuilder transition() {
		return new TransitionBuilder();
	}

	StateMachine<TState, TEvent>.TransitionBuilder transitionTo(TState state) {
		return transition().to(state);
	}

	/**
	 * Moves to the state assigned to the current state and #event
	 *
	 * @param event Event to trigger state
	 * @param data  Data passed to the transition action
	 * @throws StateTransitionDoesNotExistException if no transition exists for the current state and event
	 */
	private synchronized void trigger(TEvent event, Object data) throws StateTransitionDoesNotExistException {
		// Triggers are serialized. State emission and the entry action both run while the lock is
		// held.
		int key = getTransitionMapKey(mCurrentState, event);
		if (mTransitionStateMap.containsKey(key)) {
			mTransitionStateMap.get(key).transit(data);
			return;
		}
		throw new StateTransitionDoesNotExistException(mCurrentState.toString(), event.toString());
	}

	/**
	 * Triggers state machine assuming a valid transition.
	 * I.e. Will crash instead of throwing.
	 *
	 * @param event Event to trigger transition
	 */
	void triggerF(TEvent event, Object data) {
		try {
			trigger(event, data);
		} catch (StateTransitionDoesNotExistException e) {
			throw new FatalError("can't trigger", e);
		}
	}

	/**
	 * Triggers state machine assuming a valid transition.
	 * I.e. Will crash instead of throwing.
	 *
	 * @param event Event to trigger transition
	 */
	void triggerF(TEvent event) {
		triggerF(event, null);
	}

	private void enterState(TState state) {
		mCurrentState = state;
		mStateChanges.onNext(state);
	}

	private int getTransitionMapKey(TState state, TEvent event) {
		Util.Assert(state.ordinal() < Short.MAX_VALUE, "State count is too high");
		Util.Assert(event.ordinal() < Short.MAX_VALUE, "Event count is too high");
		// The state ordinal goes in the high 16 bits and the event in the low 16. For example,
		// state 2 and event 3 give 0x00020003, which is 131075.
		return (state.ordinal() << 16) | event.ordinal();
	}

	interface TransitionAction {
		void call(Object data);
	}

	private class StateTransition {
		private final TState mState;
		private final TransitionAction mTransitionAction;

		private StateTransition(TState state, TransitionAction transition) {
			mState = state;
			mTransitionAction = transition;
		}

		private void transit(Object data) {
			// A transition into the current state does nothing: there is no emission and no
			// action.
			if (getCurrentState() == mState) return;
			// The state is entered and emitted before the action runs, so the action sees the new
			// state as current.
			enterState(mState);
			mTransitionAction.call(data);
		}
	}

	public class TransitionBuilder {
		private TState mToState;
		private TState[] mFromStates;
		private TEvent mEvent;
		private TransitionAction mTransitionAction;

		TransitionBuilder() {
		}

		public StateMachine<TState, TEvent>.TransitionBuilder to(final TState toState) {
			mToState = toState;
			return this;
		}

		@SafeVarargs
		public final StateMachine<TState, TEvent>.TransitionBuilder from(final TState... fromState) {
			mFromStates = fromState;
			return this;
		}

		public StateMachine<TState, TEvent>.TransitionBuilder withEvent(final TEvent event) {
			mEvent = event;
			return this;
		}

		/**
		 * Validates and registers the built transition. A missing to-state, event or from-states
		 * fails an assert.
		 */
		public StateMachine<TState, TEvent> action(final TransitionAction transitionAction) throws InvalidStateTransitionException {
			mTransitionAction = transitionAction;

			Util.ParameterAssert(mToState);
			Util.Assert(mFromStates != null && mFromStates.length > 0);
			Util.ParameterAssert(mEvent);

			return transitionTo(mToState, mFromStates, mEvent, mTransitionAction);
		}

		public StateMachine<TState, TEvent> noAction() throws InvalidStateTransitionException {
			return action(nothing -> {
			});
		}
	}
}
