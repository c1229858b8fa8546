/*
 * Declares the calls the engine makes to the RF plugin. They cover binding and stopping it,
 * configuring version, device id and security category, activating interfaces, tracking deployed
 * files and exchanging data with readers. Results come back either as return values or as calls on
 * the SdkApi given to setListener, so setListener belongs before anything that reports. Every
 * failure is a PluginException.
 */
package app.plugin;

import java.util.List;

import app.core.FileName;
import app.core.ReaderInfo;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.model.SdkFile;

import app.sdk.SdkApi;

import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.MessageCallback;

/**
 * The RF side of the SDK (BLE central and peripheral, NFC HCE) as the engine drives it. Reports
 * go back to the listener set with setListener.
 */
public interface PluginHandler {

    /**
     * What the plugin knows of a deployed file.
     */
    interface FileInfo {
        /**
         * PluginClient returns an instance whose isValid is always true for any deployed name.
         */
        boolean isValid();
    }

    /**
     * The receiver of status updates, reader events and file events; PluginClient skips its
     * reports while this is null.
     */
    void setListener(SdkApi listener);

    void bind() throws PluginException;

    void reportInterfaceStates() throws PluginException;

    void stop() throws PluginException;

    void cleanUp() throws PluginException;

    void configure(byte[] sdkVersion) throws PluginException;

    void setDeviceId(byte[] deviceId) throws PluginException;

    void setSecurityCategory(SecurityCategory securityCategory) throws PluginException;

    SupportedInterfaces getSupportedInterfaces() throws PluginException;

    /**
     * In PluginClient the return value only says whether the interface id is handled. ACTIVATED
     * reaches the listener later, once the scanner or advertiser confirms.
     */
    boolean activateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) throws PluginException;

    boolean deactivateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) throws PluginException;

    /**
     * The file's state decides whether the plugin keeps it as deployed or forgets it.
     */
    void setFileState(SdkFile file) throws PluginException;

    /**
     * In PluginClient this is a copy of the deployed names in the order they were first recorded.
     */
    List<FileName> getMetaData() throws PluginException;

    FileInfo getFileInfo(FileName fileName) throws PluginException;

    void sendPassword(byte[] password, InterfaceId interfaceId, long timeout) throws PluginException;

    void sendMessage(byte[] message, MessageCallback callback, InterfaceId interfaceId) throws PluginException;

    /**
     * The outcome, connected, failed or timed out, arrives through the listener and not as a
     * return value.
     */
    void connectReader(ReaderInfo readerInfo, int timeout) throws PluginException;

    String communicate(String tan) throws PluginException;
}
