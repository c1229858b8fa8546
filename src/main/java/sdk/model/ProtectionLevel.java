/*
 * Runs from NONE up to HW_PROTECTION.
 */
package sdk.model;

/**
 * How well the device protects the SDK's keys.
 */
public enum ProtectionLevel {
    NONE,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION
}
