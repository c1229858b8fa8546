/*
 * PLAIN or ENCRYPTED_MACED_FILE_KEYS.
 */
package sdk.model;

/**
 * How an LC message is protected.
 */
public enum FileKeyMode {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
