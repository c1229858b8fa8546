/*
 * Declares the contract the app calls into the SDK through: starting it and checking whether it
 * has started, device registration and push handling, RF interface control per InterfaceType, card
 * (NEON file) queries and defaults, reader connection, and sending messages and passwords. It also
 * registers the listener callbacks. Checked failures arrive as SdkException, whose OperationResult
 * carries the error details.
 */
package sdk.api;

import java.util.List;

import sdk.errors.SdkException;

import sdk.listeners.ConnectListener;
import sdk.listeners.EventInfo;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;

import sdk.model.AlertType;
import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.DefaultType;
import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;
import sdk.model.ProtectionLevel;
import sdk.model.PushProvider;
import sdk.model.ReaderFrame;

/**
 * Public SDK API, implemented by SecureSdkFacade (obtain it with SecureSdkFacade.getInstance(Context)).
 */
public interface SdkApi {

    String getSdkVersion();

    boolean isRfInterfaceHwEnabled(InterfaceType interfaceType) throws SdkException;

    boolean isRfInterfaceActive(InterfaceType interfaceType) throws SdkException;

    boolean isRfInterfaceSupported(InterfaceType interfaceType) throws SdkException;

    void setRfInterfaceActive(InterfaceType interfaceType, boolean activate) throws SdkException;

    /**
     * Declares no checked exception, like registerDevice, confirmRegistration, synchronize, reset,
     * enableFile, disableFile and connectReader, so a failure cannot reach the caller as an
     * SdkException from the call itself.
     */
    void registerDeviceWithPush(String recipient, AlertType type, String pushToken, PushProvider pushProvider);

    void registerDevice(String recipient, AlertType type);

    ProtectionLevel getProtectionLevel() throws SdkException;

    void registerPushToken(String pushToken, PushProvider pushProvider) throws SdkException;

    void confirmRegistration(String confirmationCode);

    void synchronize();

    void reset();

    void sendMessageToBackend(byte[] msg) throws SdkException;

    boolean isFileDefault(Card card, DefaultType defaultMode) throws SdkException;

    void setFileDefault(Card card, DefaultType defaultMode, boolean activate) throws SdkException;

    /**
     * The event, scan and connect listeners only have a setter, while the file and status
     * listeners come in add and remove pairs.
     */
    void setEventListener(EventInfo info) throws SdkException;

    void removeFileListener(FileListener listener);

    void addFileListener(FileListener listener) throws SdkException;

    void disableFile(Card card);

    void enableFile(Card card);

    boolean isRegistered() throws SdkException;

    void setProjectAddressing(boolean enabled) throws SdkException;

    /**
     * The list is raw, so the signature does not fix the element type and callers have to cast
     * each element.
     */
    List getAllFiles() throws SdkException;

    List getFiles(CardAvailability state) throws SdkException;

    void removeStatusListener(ListenerInfo listener);

    void addStatusListener(ListenerInfo listener) throws SdkException;

    void setNeonFileActive(Card file, boolean activate) throws SdkException;

    void handlePushMessage(Object extras) throws SdkException;

    void connectReader(ReaderFrame report, int timeout);

    void sendPassword(byte[] msg, InterfaceType interfaceType) throws SdkException;

    boolean isStarted() throws SdkException;

    void sendLcMessage(byte[] message, FileKeyMode fileKeyMode, InterfaceType interfaceType) throws SdkException;

    /**
     * The mobile app id, user name, secret and backend base URL are given together in this one
     * call.
     */
    void start(long mobileAppId, String userName, String secret, String baseUrl) throws SdkException;

    void setScanListener(ScanListener reportListener) throws SdkException;

    void setConnectListener(ConnectListener reportListener) throws SdkException;
}
