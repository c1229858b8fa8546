/*
 * Lists the operating systems the backend identifies devices by; only Android is defined.
 */
package app.model;

/**
 * Operating systems the backend knows devices by.
 */
public enum OsType {
    ANDROID
}
