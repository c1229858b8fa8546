/*
 * Ranks how the device protects keys, from none to hardware protection.
 */
package app.core;

/**
 * How well the device protects the SDK's keys. UNKNOWN when it could not be detected.
 */
public enum SecurityCategory {
    NONE,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION,
    UNKNOWN
}
