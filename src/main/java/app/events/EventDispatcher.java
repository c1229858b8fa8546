/*
 * Keeps five lists of public listeners and fans each engine callback out to the matching list,
 * turning engine types into public ones on the way: SdkError into OperationResult, SdkFile into a
 * NeonFile card, InterfaceId into InterfaceType, and engine state enums into public enums with the
 * same constant names. Each notify method converts its arguments and calls one listener method on
 * every registered listener in turn, in registration order and on the caller's thread. The lists
 * are copy-on-write, so listeners may be added or removed while an event is being dispatched.
 */
package app.events;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ReaderInfo;
import app.core.SdkError;

import app.model.FileEvent;
import app.model.NeonFile;
import app.model.ReaderMapper;
import app.model.SdkFile;
import app.model.StatusMapper;

import app.sdk.SdkApi;

import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.InterfaceStatus;
import app.types.MessageCallback;

import sdk.listeners.ConnectListener;
import sdk.listeners.EventInfo;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;

import sdk.model.ActivationState;
import sdk.model.Card;
import sdk.model.CardEvent;
import sdk.model.CardState;
import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.ResultCode;

/**
 * Holds the public listeners and hands each engine event to them, converted to the public model.
 */
public class EventDispatcher {

    /**
     * Each loop walks a snapshot, so a listener added or removed during a dispatch only affects
     * later events; an exception thrown by a listener leaves the listeners after it in that loop
     * uncalled.
     */
    private final List<ListenerInfo> listenerInfos = new CopyOnWriteArrayList<>();
    private final List<FileListener> fileListeners = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectListener> connectListeners = new CopyOnWriteArrayList<>();
    private final List<EventInfo> eventInfos = new CopyOnWriteArrayList<>();

    public EventDispatcher(SdkApi engine) {
    }

    //// conversions

    private static OperationResult toResult(SdkError error) {
        // Success maps to ResultCode.OK and anything else to GENERAL_ERROR; the SdkError goes
        // along too, so its details reach the OperationResult through StatusMapper.
        return StatusMapper.fromSdkStatus(error.isSuccess() ? ResultCode.OK : ResultCode.GENERAL_ERROR, error);
    }

    private static InterfaceType toInterfaceType(InterfaceId interfaceId) {
        // Null and any id without a case below give null, so listeners must accept a null
        // interface type.
        if (interfaceId == null) return null;
        switch (interfaceId) {
            case BLE_CENTRAL:
                return InterfaceType.BLE_CENTRAL;
            case BLE_PERIPHERAL:
                return InterfaceType.BLE_PERIPHERAL;
            case HCE:
                return InterfaceType.NFC_HCE;
            default:
                return null;
        }
    }

    private static FileKeyMode toKeyMode(MessageCallback callback) {
        // Null or any callback other than the two below gives a null key mode.
        if (callback == null) return null;
        switch (callback) {
            case PLAIN:
                return FileKeyMode.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return FileKeyMode.ENCRYPTED_MACED_FILE_KEYS;
            default:
                return null;
        }
    }

    private static Card toCard(SdkFile file) {
        // A new NeonFile is built on every call, so each listener in a loop gets its own card
        // object for the same file.
        return file == null ? null : new NeonFile(file);
    }

    // the public enums name the same states as the engine's
    private static CardEvent toCardEvent(FileEvent event) {
        // valueOf throws IllegalArgumentException if a FileEvent name has no CardEvent of the same
        // name; a null event gives null.
        return event == null ? null : CardEvent.valueOf(event.name());
    }

    private static CardState toCardState(InterfaceMode mode) {
        // Same name-based mapping: an InterfaceMode whose name CardState lacks makes valueOf
        // throw.
        return mode == null ? null : CardState.valueOf(mode.name());
    }

    private static ActivationState toActivationState(InterfaceStatus status) {
        return status == null ? null : ActivationState.valueOf(status.name());
    }

    //// listener lists

    public void addListenerInfo(ListenerInfo listener) {
        // The contains check keeps a listener from being registered twice, so it hears each event
        // once; equality is the listener's own equals.
        if (!listenerInfos.contains(listener)) listenerInfos.add(listener);
    }

    public void removeListenerInfo(ListenerInfo listener) {
        // Removing a listener that was never added does nothing.
        listenerInfos.remove(listener);
    }

    public void addFileListener(FileListener listener) {
        if (!fileListeners.contains(listener)) fileListeners.add(listener);
    }

    public void removeFileListener(FileListener listener) {
        fileListeners.remove(listener);
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) scanListeners.add(listener);
    }

    public void addConnectListener(ConnectListener listener) {
        if (!connectListeners.contains(listener)) connectListeners.add(listener);
    }

    public void addEventInfoListener(EventInfo listener) {
        if (!eventInfos.contains(listener)) eventInfos.add(listener);
    }

    //// registration and synchronisation

    public void notifySyncStarted() {
        for (ListenerInfo l : listenerInfos) {
            l.onSyncStarted();
        }
    }

    public void notifyRegistration(SdkError error) {
        // The result is built once and the same object goes to every listener. Registration
        // results reach ListenerInfo as onSyncProgress; unregister, sync and confirmation results
        // below go to onSyncPaused, onSyncFinished and onSyncAborted.
        OperationResult result = toResult(error);
        for (ListenerInfo l : listenerInfos) {
            l.onSyncProgress(result);
        }
    }

    public void notifyUnregisterResult(SdkError error) {
        OperationResult result = toResult(error);
        for (ListenerInfo l : listenerInfos) {
            l.onSyncPaused(result);
        }
    }

    public void notifySyncResult(SdkError error) {
        OperationResult result = toResult(error);
        for (ListenerInfo l : listenerInfos) {
            l.onSyncFinished(result);
        }
    }

    public void notifyConfirmationResult(SdkError error) {
        OperationResult result = toResult(error);
        for (ListenerInfo l : listenerInfos) {
            l.onSyncAborted(result);
        }
    }

    //// files

    public void onFileEvent(FileEvent event, SdkFile file, InterfaceId interfaceId, long fileId, long size) {
        // Event, file and interface are converted again for each listener, so each gets a fresh
        // card.
        for (FileListener l : fileListeners) {
            l.onCardEvent(toCardEvent(event), toCard(file), toInterfaceType(interfaceId));
        }
    }

    public void onFileUpdate(FileEvent event, SdkFile file, InterfaceId interfaceId, long arg1, long arg2) {
        for (FileListener l : fileListeners) {
            // Same conversions as onFileEvent, delivered as onCardNotified.
            l.onCardNotified(toCardEvent(event), toCard(file), toInterfaceType(interfaceId));
        }
    }

    public void onFileEventBackend(SdkFile file, InterfaceId interfaceId, long arg1, long arg2) {
        for (FileListener l : fileListeners) {
            l.onCardUpdated(toCard(file), toInterfaceType(interfaceId));
        }
    }

    public void notifyFileEvent(SdkFile file, InterfaceId interfaceId, long downloadCount, long timeStamp) {
        for (FileListener l : fileListeners) {
            l.onCardStatusChanged(toCard(file), toInterfaceType(interfaceId));
        }
    }

    /**
     * Result of an add-file request.
     */
    public void notifyAddFileResult(SdkError error) {
        // Add-file results reach listeners as onDeploymentChanged, remove-file results below as
        // onDeploymentError.
        OperationResult result = toResult(error);
        for (FileListener l : fileListeners) {
            l.onDeploymentChanged(result);
        }
    }

    /**
     * Result of a remove-file request.
     */
    public void notifyRemoveFileResult(SdkError error) {
        OperationResult result = toResult(error);
        for (FileListener l : fileListeners) {
            l.onDeploymentError(result);
        }
    }

    public void notifyFileChanged(SdkFile file) {
        for (FileListener l : fileListeners) {
            // A changed file is reported to file listeners through onCardRemoved.
            l.onCardRemoved(toCard(file));
        }
    }

    //// interfaces

    public void updateInterfaceStatus(InterfaceId interfaceId, InterfaceStatus status) {
        for (ScanListener l : scanListeners) {
            // If toActivationState throws for a status name ActivationState lacks, the loop stops
            // at the first listener and no scan listener hears of the change.
            l.onActivationChanged(toInterfaceType(interfaceId), toActivationState(status));
        }
    }

    public void notifyCardFound(long id, InterfaceMode mode, InterfaceId interfaceId) {
        for (ScanListener l : scanListeners) {
            l.onCardFound(id, toCardState(mode), toInterfaceType(interfaceId));
        }
    }

    public void notifyCardRemoved(long id, InterfaceMode mode, InterfaceId interfaceId) {
        for (ScanListener l : scanListeners) {
            l.onCardRemoved(id, toCardState(mode), toInterfaceType(interfaceId));
        }
    }

    //// readers

    public void notifyReaderInfo(ReaderInfo readerInfo) {
        for (ConnectListener l : connectListeners) {
            // ReaderMapper builds a new reader frame for each listener from the same ReaderInfo.
            l.onReaderFrame(ReaderMapper.toReaderFrame(readerInfo));
        }
    }

    /**
     * A reader connected; the plugin's report carries no card state.
     */
    public void notifyConnected(UUID uuid, long timestamp, int signalStrength, InterfaceId interfaceId) {
        for (ConnectListener l : connectListeners) {
            // onConnected takes the timestamp first and the UUID fourth, the reverse of this
            // method's parameter order.
            l.onConnected(timestamp, null, signalStrength, uuid, toInterfaceType(interfaceId));
        }
    }

    public void notifyFileIdTime(UUID uuid, long timestamp, int signalStrength, InterfaceId interfaceId) {
        // A file-id time report reaches connect listeners exactly as a connection does.
        notifyConnected(uuid, timestamp, signalStrength, interfaceId);
    }

    public void notifyDisconnected(UUID uuid, InterfaceId interfaceId) {
        for (ConnectListener l : connectListeners) {
            l.onDisconnected(uuid, toInterfaceType(interfaceId));
        }
    }

    public void notifyConnectError(SdkError error, UUID uuid, InterfaceId interfaceId) {
        // Success and failure alike are delivered through onConnectError, with the result telling
        // which.
        OperationResult result = toResult(error);
        for (ConnectListener l : connectListeners) {
            l.onConnectError(result, uuid, toInterfaceType(interfaceId));
        }
    }

    //// LC messages

    public void dispatchMessage(byte[] message, MessageCallback callback, InterfaceId interfaceId) {
        for (EventInfo l : eventInfos) {
            // The same message array goes to every listener, so a listener that changes it changes
            // what later listeners see.
            l.onLcMessageReceived(message, toKeyMode(callback), toInterfaceType(interfaceId));
        }
    }

    public void dispatchPasswordMessage(byte[] password, InterfaceId interfaceId) {
        for (EventInfo l : eventInfos) {
            l.onPasswordMessage(password, toInterfaceType(interfaceId));
        }
    }

    public void notifyKeyModeChanged(MessageCallback callback, InterfaceId interfaceId) {
        for (EventInfo l : eventInfos) {
            l.onKeyModeChanged(toKeyMode(callback), toInterfaceType(interfaceId));
        }
    }

    public void notifyCount(int count, InterfaceId interfaceId) {
        for (EventInfo l : eventInfos) {
            // The count reaches event-info listeners as onReaderStateChanged.
            l.onReaderStateChanged(count, toInterfaceType(interfaceId));
        }
    }
}
