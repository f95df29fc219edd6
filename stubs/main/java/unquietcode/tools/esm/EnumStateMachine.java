/*
 * Stand-in for unquietcode.tools.esm.EnumStateMachine of the "esm" enum state machine library
 * (unquietcode), which Maven Central does not serve. Written from the app's only caller,
 * com.motorola.camera.fsm.CameraFSM, and its comments: a raw (non-generic) machine over the
 * constants of one enum, with declared edges and entry/exit callbacks per state.
 */
package unquietcode.tools.esm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A state machine whose states are enum constants.
 * <ul>
 * <li>{@link #transition(Enum)} moves only along an edge declared with {@link #addTransitions};
 * any other move is refused with an {@link IllegalStateException} and the state is unchanged. A
 * state may move to itself only if that edge is declared; its callbacks then run again.</li>
 * <li>On a move the exit callback of the current state runs, then the current state becomes the
 * new one, then the entry callback of the new state runs (so an entry callback that moves the
 * machine on does so from the new state).</li>
 * <li>Each state keeps one entry and one exit callback; a later registration replaces the earlier
 * one.</li>
 * <li>{@link #reset()} puts the machine back in its initial state without running callbacks.</li>
 * </ul>
 */
public class EnumStateMachine {
    private final Map<Enum, Set<Enum>> mTransitions = new HashMap<Enum, Set<Enum>>();
    private final Map<Enum, StateMachineCallback> mEntering =
            new HashMap<Enum, StateMachineCallback>();
    private final Map<Enum, StateMachineCallback> mExiting =
            new HashMap<Enum, StateMachineCallback>();
    private Enum mInitialState;
    private Enum mCurrentState;

    public EnumStateMachine(Enum initial) {
        mInitialState = initial;
        mCurrentState = initial;
    }

    public synchronized Enum currentState() {
        return mCurrentState;
    }

    public synchronized Enum initialState() {
        return mInitialState;
    }

    public synchronized void setInitialState(Enum state) {
        mInitialState = state;
    }

    /**
     * Back to the initial state; no callbacks run.
     */
    public synchronized void reset() {
        mCurrentState = mInitialState;
    }

    /**
     * Declares the edges from -> each of to.
     */
    public synchronized void addTransitions(Enum from, Enum... to) {
        Set<Enum> targets = mTransitions.get(from);
        if (targets == null) {
            targets = new HashSet<Enum>();
            mTransitions.put(from, targets);
        }
        for (Enum next : to) {
            targets.add(next);
        }
    }

    public synchronized void onEntering(Enum state, StateMachineCallback callback) {
        mEntering.put(state, callback);
    }

    public synchronized void onExiting(Enum state, StateMachineCallback callback) {
        mExiting.put(state, callback);
    }

    /**
     * Moves to next along a declared edge.
     *
     * @throws IllegalStateException if no edge from the current state to next was declared
     */
    public synchronized void transition(Enum next) {
        Set<Enum> targets = mTransitions.get(mCurrentState);
        if (targets == null || !targets.contains(next)) {
            throw new IllegalStateException("No transition from " + mCurrentState + " to " + next);
        }

        StateMachineCallback exiting = mExiting.get(mCurrentState);
        if (exiting != null) {
            exiting.performAction();
        }

        mCurrentState = next;

        StateMachineCallback entering = mEntering.get(next);
        if (entering != null) {
            entering.performAction();
        }
    }
}
