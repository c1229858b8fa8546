/*
 * MobileAppIdMode or ProjectIdMode addressing.
 */
package sdk.model;

/**
 * The addressing mode an interface works in when a card or reader is reported.
 */
public enum CardState {
    MobileAppIdMode,
    ProjectIdMode
}
