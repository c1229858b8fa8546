/*
 * Two constants with no fields or behaviour; name() and valueOf() give their text form.
 */
package app.types;

/**
 * Default modes of a file: default for the mobile app (global) or for its LC project.
 */
public enum FileMode {
    GLOBAL_DEFAULT,
    PROJECT_DEFAULT
}
