/*
 * Callbacks about RF interface activation and cards appearing and disappearing.
 */
package sdk.listeners;

import sdk.model.ActivationState;
import sdk.model.CardState;
import sdk.model.InterfaceType;

/**
 * SDK events of the RF interfaces.
 */
public interface ScanListener extends AdvertiseListener {

    void onActivationChanged(InterfaceType interfaceType, ActivationState activationState);

    /**
     * Cards are identified here by a long id rather than a Card object.
     */
    void onCardFound(long cardId, CardState cardState, InterfaceType interfaceType);

    /**
     * A class that implements both this and FileListener gets two onCardRemoved overloads, one
     * taking a long id and one taking a Card.
     */
    void onCardRemoved(long cardId, CardState cardState, InterfaceType interfaceType);
}
