/*
 * Names the reader actions on a file that the plugin reports.
 */
package app.model;

/**
 * What a reader did with a file, as the plugin reports it.
 */
public enum FileEvent {
    SELECTED,
    ACCESSED,
    DESELECTED
}
