/*
 * Labels which side produced an LC message, written by name into its JSON.
 */
package app.model;

/**
 * Where an LC message to the backend came from: the mobile app (MOB) or a reader (HOST).
 */
public enum LcMessageSource {
    MOB,
    HOST
}
