/*
 * Callbacks about registration and synchronisation.
 */
package sdk.listeners;

import sdk.model.OperationResult;

/**
 * Registration and synchronisation events.
 */
public interface ListenerInfo extends AdvertiseListener {

    /**
     * The only callback here that carries no OperationResult.
     */
    void onSyncStarted();

    /**
     * The backend answered a registration request.
     */
    void onSyncProgress(OperationResult result);

    /**
     * Result of an unregistration.
     */
    void onSyncPaused(OperationResult result);

    /**
     * Result of a synchronisation.
     */
    void onSyncFinished(OperationResult result);

    /**
     * Result of a registration confirmation.
     */
    void onSyncAborted(OperationResult result);
}
