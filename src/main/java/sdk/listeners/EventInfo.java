/*
 * Callbacks for data and state coming from a reader, each naming the InterfaceType it came over.
 */
package sdk.listeners;

import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;

/**
 * LC messages and password requests from a reader.
 */
public interface EventInfo extends AdvertiseListener {

    /**
     * fileKeyMode tells whether data came PLAIN or with ENCRYPTED_MACED_FILE_KEYS.
     */
    void onLcMessageReceived(byte[] data, FileKeyMode fileKeyMode, InterfaceType interfaceType);

    void onPasswordMessage(byte[] data, InterfaceType interfaceType);

    void onKeyModeChanged(FileKeyMode fileKeyMode, InterfaceType interfaceType);

    /**
     * state is a raw int, and no enum in this code defines its values.
     */
    void onReaderStateChanged(int state, InterfaceType interfaceType);
}
