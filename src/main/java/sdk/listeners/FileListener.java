/*
 * Callbacks about cards: reader use, updates, status and deployment results.
 */
package sdk.listeners;

import sdk.model.Card;
import sdk.model.CardEvent;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;

/**
 * Card (NEON file) events.
 */
public interface FileListener extends AdvertiseListener {

    /**
     * onCardEvent and onCardNotified take the same arguments. CardEvent is SELECTED, ACCESSED or
     * DESELECTED.
     */
    void onCardEvent(CardEvent event, Card card, InterfaceType interfaceType);

    void onCardNotified(CardEvent event, Card card, InterfaceType interfaceType);

    void onCardUpdated(Card card, InterfaceType interfaceType);

    /**
     * Also receives the interface, unlike the OperationResult callbacks and onCardRemoved below.
     */
    void onCardStatusChanged(Card card, InterfaceType interfaceType);

    /**
     * Result of an add-file request.
     */
    void onDeploymentChanged(OperationResult result);

    /**
     * Result of a remove-file request.
     */
    void onDeploymentError(OperationResult result);

    /**
     * A card changed.
     */
    void onCardRemoved(Card card);
}
