/*
 * NONE, EMAIL or SMS for the confirmation code.
 */
package sdk.model;

/**
 * How the registration confirmation code reaches the user.
 */
public enum AlertType {
    NONE,
    EMAIL,
    SMS
}
