/*
 * Ordered from hardware off, through hardware on, to active.
 */
package sdk.model;

/**
 * State of an RF interface.
 */
public enum ActivationState {
    HARDWARE_DISABLED,
    HARDWARE_ENABLED,
    ACTIVATED
}
