/*
 * Four stateless constants; UNKNOWN is declared last and so has the highest ordinal.
 */
package app.types;

/**
 * The engine's RF interfaces. UNKNOWN marks messages that came from no interface.
 */
public enum InterfaceId {
    BLE_CENTRAL,
    BLE_PERIPHERAL,
    HCE,
    UNKNOWN
}
