/*
 * The three kinds of reader access reported for a card.
 */
package sdk.model;

/**
 * What a reader did with a card.
 */
public enum CardEvent {
    SELECTED,
    ACCESSED,
    DESELECTED
}
