/*
 * Two stateless constants in mixed case, unlike the other enums, and name() returns them exactly
 * as written.
 */
package app.types;

/**
 * Which id an interface addresses readers with: the mobile app id or the LC project id.
 */
public enum InterfaceMode {
    MobileAppIdMode,
    ProjectIdMode
}
