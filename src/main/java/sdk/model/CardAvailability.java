/*
 * Add and remove each go through a request state and an in-progress state before reaching an end
 * state.
 */
package sdk.model;

/**
 * Deployment state of a card (NEON file) for this device.
 */
public enum CardAvailability {
    AVAILABLE,
    REQUEST_ADD,
    DEPLOY_IN_PROGRESS,
    DEPLOYED,
    REJECTED,
    REQUEST_REMOVE,
    REMOVE_IN_PROGRESS,
    REMOVED,
    UNKNOWN
}
