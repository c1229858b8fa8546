/*
 * Three contact kinds with no codes attached; only the constant names tell them apart.
 */
package registration;

/**
 * The kind of contact a user registers with: a phone number, an e-mail address or a custom id.
 */
public enum SecurityCategory {
    PHONE,
    EMAIL,
    CUSTOM
}
