/*
 * Lists the delivery channels that register accepts for the confirmation code.
 */
package app.backend;

/**
 * How the backend sends the registration confirmation code: not at all, by e-mail or by SMS.
 */
public enum RegistrationCallback {
    NONE,
    EMAIL,
    SMS
}
