/*
 * Lists the push services a device profile can name.
 */
package app.model;

/**
 * The push service a device registers with; UNKNOWN when it has no push token.
 */
public enum DeviceProfile {
    UNKNOWN,
    FCM
}
