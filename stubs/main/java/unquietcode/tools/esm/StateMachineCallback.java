/*
 * Stand-in for unquietcode.tools.esm.StateMachineCallback of the "esm" enum state machine library
 * (unquietcode), which Maven Central does not serve. Written from the app's callers only
 * (CameraStateOnEntryCallback, CameraStateOnExitCallback).
 */
package unquietcode.tools.esm;

/**
 * An action run by the state machine when a state is entered or left.
 */
public interface StateMachineCallback {
    void performAction();
}
