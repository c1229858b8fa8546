/*
 * Three stateless constants with no fields or behaviour of their own.
 */
package app.types;

/**
 * State of an RF interface as the plugin reports it.
 */
public enum InterfaceStatus {
    HARDWARE_DISABLED,
    HARDWARE_ENABLED,
    ACTIVATED
}
