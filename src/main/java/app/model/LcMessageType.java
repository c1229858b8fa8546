/*
 * Labels the kind of LC message, written by name into its JSON.
 */
package app.model;

/**
 * LC messages for the backend: from the mobile app, or for an LC project (which names a file interface).
 */
public enum LcMessageType {
    LCMOB,
    LCPROJ
}
