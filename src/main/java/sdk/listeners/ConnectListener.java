/*
 * Callbacks of reader discovery and connection.
 */
package sdk.listeners;

import java.util.UUID;

import sdk.model.CardState;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.ReaderFrame;

/**
 * Reader events: readers found, connected, disconnected and failed connections.
 */
public interface ConnectListener extends AdvertiseListener {

    /**
     * Every other callback here also names the InterfaceType it came over. A ReaderFrame carries
     * the reader's UUID, the same type that identifies the reader in the callbacks below.
     */
    void onReaderFrame(ReaderFrame readerFrame);

    /**
     * The connection reports the addressing mode as a CardState together with a signal strength.
     */
    void onConnected(long timestamp, CardState cardState, int signalStrength, UUID uuid, InterfaceType interfaceType);

    void onDisconnected(UUID uuid, InterfaceType interfaceType);

    void onConnectError(OperationResult result, UUID uuid, InterfaceType interfaceType);
}
