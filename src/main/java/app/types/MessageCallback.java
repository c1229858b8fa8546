/*
 * Two stateless constants; the enum itself holds no keys and no logic.
 */
package app.types;

/**
 * How an LC message to or from a reader is protected.
 */
public enum MessageCallback {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
