/*
 * Implements the SDK's public API by coordinating a plugin client, a backend client, local
 * storage, a file store, an interface manager, a message buffer, device-info handling and an event
 * dispatcher, and forwards helper callbacks to listeners through the dispatcher. Setup runs in a
 * fixed order: setContext, then initializeBackends to build the dispatcher, file store, interface
 * manager, device-info handler, message buffer and backend client, then initialize to bind the
 * plugin, open storage and restore any persisted registration. Registration moves through
 * startRegistration, setPendingRegistration, confirmRegistration and finishRegistration, which
 * wipes old data, persists the new identity and reloads it. Sync is tracked by the syncing and
 * fullSync flags that startSync sets and finishSync clears, and device-info uploads wait on the
 * deviceInfoPending flag. State shared between these paths lives in plain fields; only initialize,
 * isInitialized and setContext are synchronized.
 */
package app.sdk;

import android.content.Context;

import app.buffer.MessageBuffer;
import app.buffer.BackendException;

import app.events.EventDispatcher;

import app.backend.FileLocation;
import app.backend.FileUpdate;
import app.backend.RegistrationCallback;

import app.files.FileStore;
import app.files.FileStoreException;

import app.interfaces.InterfaceException;
import app.interfaces.InterfaceManager;

import app.plugin.PluginException;
import app.plugin.PluginHandler;


import app.pluginclient.PluginClient;

import app.core.FileName;
import app.core.FileNameException;
import app.core.ReaderInfo;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.storage.StorageException;
import app.storage.StorageHandler;

import app.backend.BackendHandler;

import app.backendclient.BackendClient;

import app.types.DeviceInfos;
import app.types.FileMode;
import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.InterfaceStatus;
import app.types.MessageCallback;

import app.model.DeviceProfile;
import app.model.FileDefinition;
import app.model.FileEvent;
import app.model.FileInterface;
import app.model.FileState;
import app.model.LcMessage;
import app.model.LcMessageSource;
import app.model.LcMessageType;
import app.model.OsType;
import app.model.SdkFile;

import sdk.listeners.ConnectListener;
import sdk.listeners.EventInfo;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;

import app.deviceinfo.DeviceInfoException;
import app.deviceinfo.DeviceInfoHandler;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Coordinates plugin, backend, storage, file store, interfaces, message buffer and device infos.
 * Most methods turn each helper's own exception into a DetailedSdkException that carries the same
 * SdkError.
 */
public class SdkController implements SdkApi {

    /**
     * initializeBackends builds the dispatcher, file store, interface manager, device-info
     * handler, message buffer and backend handler, while the first successful initialize builds
     * the plugin and storage handlers, so both must run before the other methods are used.
     */
    private EventDispatcher eventDispatcher;
    private PluginHandler pluginHandler;
    private BackendHandler backendHandler;
    private FileStore fileStore;
    private InterfaceManager interfaceManager;
    private StorageHandler storageHandler;
    private MessageBuffer messageBuffer;
    private DeviceInfoHandler deviceInfoHandler;

    /**
     * Set by setPendingRegistration and cleared by cancelRegistration or by a successful
     * finishRegistration; getPendingToken throws while it is null.
     */
    private String pendingToken = null;
    /**
     * Read from the plugin in startRegistration and handed to completeRegistration; reset to null
     * only after a successful finish.
     */
    private SupportedInterfaces supportedInterfaces = null;
    /**
     * Captured by startRegistration so completeRegistration can persist it; neither
     * cancelRegistration nor finishRegistration clears it.
     */
    private String pendingPushToken = null;
    /**
     * Captured by startRegistration for completeRegistration, and kept afterwards like the push
     * token.
     */
    private DeviceProfile pendingProfile = null;

    /**
     * Requests a full backend sync. startSync sets it when needsFileRefresh is raised, and only a
     * successful finishSync clears it, so a failed full sync is requested as full again on the
     * next call.
     */
    private boolean fullSync = false;
    /**
     * Passed with the stored certificates to the backend in configureBackend; nothing in this
     * class assigns it after construction.
     */
    private boolean checkCertificates = true;
    /**
     * Must be set through setContext before the first initialize, which hands it to the plugin
     * client and the storage handler.
     */
    private Context context = null;
    /**
     * Empty while unregistered; restoreState fills it from storage and cleanUp empties it again.
     */
    private String deviceId = "";
    /**
     * Id persisted with the registration; used for interface activation and LC message records.
     * storeMobileAppId changes it only while unregistered.
     */
    private long mobileAppId = 0L;
    /**
     * Id from the latest initialize call. startRegistration sends this one to the backend, and
     * finishRegistration persists it as the mobile app id.
     */
    private long appId = 0L;
    /**
     * True from startSync until finishSync; a startSync call in between returns without starting a
     * second sync.
     */
    private boolean syncing = false;
    /**
     * True while a device-info upload waits for its backend result; sendDeviceInfos then only
     * queues, and syncDeviceInfo clears the flag.
     */
    private boolean deviceInfoPending = false;
    /**
     * Gate for confirmRegistration; set together with the pending token and cleared on cancel or
     * on a successful finish.
     */
    private boolean registrationPending = false;
    /**
     * In-memory copy of the persisted LC counter, loaded by restoreState and returned by
     * getLcCounterValue.
     */
    private long lcCounter = 0L;
    /**
     * Mirrors the stored registered flag; storeRegistered sets it after writing, and cleanUp
     * clears it before touching storage.
     */
    private boolean registered = false;
    /**
     * Raised by checkMetaData when the plugin reports a file the store does not know; the next
     * startSync turns it into a full sync and lowers it.
     */
    private boolean needsFileRefresh = false;
    /**
     * Read and written only inside the synchronized initialize and isInitialized, so the object
     * monitor guards it.
     */
    private boolean initialized = false;

    /**
     * Single permit, so at most one caller holds the plugin lock between acquireLock and
     * releaseLock.
     */
    private final Semaphore pluginLock = new Semaphore(1);

    private void restoreState() throws DetailedSdkException {
        // With stored data the order matters: the file store is filled before checkMetaData and
        // checkFiles compare it with what the plugin reports, and the device id and mobile app id
        // are loaded before anything uses them.
        if (hasStoredData()) {
            registered = true;
            deviceId = readStoredDeviceId();
            loadSettings();
            loadFilesFromStorage();
            try {
                // Brings the buffer's count up to date from storage; a failure here aborts the
                // restore before the counter, the plugin device id and the file checks.
                messageBuffer.refreshCount();
            } catch (BackendException e) {
                throw new DetailedSdkException(e.getError(), "Error while setting lc Message counter");
            }
            lcCounter = loadLcCounter();
            configurePluginPoll();
            checkMetaData();
            checkFiles();
        } else {
            // Without stored data only the in-memory identity is reset; storage is not written.
            registered = false;
            deviceId = "";
            lcCounter = 0L;
        }
    }

    /**
     * A storage failure yields an empty array instead of an exception, so configureBackend still
     * proceeds.
     */
    private Certificate[] loadCertificates() {
        Certificate[] source;
        try {
            source = storageHandler.getCertificates();
        } catch (StorageException e) {
            source = new Certificate[0];
        }
        return source;
    }

    private void completeRegistration(long mobileAppId, String pendingToken, String pendingPushToken, DeviceProfile pendingProfile, SupportedInterfaces supportedInterfaces, String deviceName) throws DetailedSdkException {
        // Wipes any previous registration first. storeMobileAppId must come before
        // storeRegistered(true), because it writes only while isRegistered is false, which cleanUp
        // has just ensured.
        cleanUp();
        resetDeviceInfos();
        storeMobileAppId(mobileAppId);
        storeDeviceId(pendingToken);
        storePushToken(pendingPushToken);
        storeDeviceProfile(pendingProfile);
        storeName(deviceName);
        storeSupportedInterfaces(supportedInterfaces);
        storeRegistered(true);
        storeOsType(OsType.ANDROID);
        // Any exception from detection, not only a storage error, falls back to UNKNOWN, so
        // registration still completes.
        SecurityCategory category;
        try {
            category = storageHandler.detectSecurityCategory();
        } catch (Exception ex) {
            category = SecurityCategory.UNKNOWN;
        }
        storeSecurityCategory(category);
        // Reloads the data just written: with stored data present this sets registered, deviceId,
        // mobileAppId and the counter from storage and runs the plugin and file checks.
        restoreState();
        configurePluginPoll();
    }

    @Override
    public void dispatchMessage(final byte[] message, final MessageCallback callback, InterfaceId interfaceId) {
        eventDispatcher.dispatchMessage(message, callback, interfaceId);
    }

    @Override
    public void sendPassword(byte[] password, InterfaceId interfaceId) throws DetailedSdkException {
        try {
            pluginHandler.sendPassword(password, interfaceId, 0L);
        } catch (PluginException e) {
            SdkError error;
            // A queue-full plugin error keeps its original SdkError, so callers can recognize that
            // code; any other plugin failure becomes a general error with the cause attached. The
            // password always goes out with 0 as the third argument.
            if (app.plugin.ErrorCode.LC_SERVICE0_QUEUE_FULL.getCode() == e.getError().getDetail().getCode()) {
                error = e.getError();
            } else {
                error = ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while sending password", e);
            }
            throw new DetailedSdkException(error, "Error while sending password", e);
        }
    }


    /**
     * restoreState uses this to decide whether a previous registration is restored.
     */
    public boolean hasStoredData() throws DetailedSdkException {
        try {
            return storageHandler.hasStoredData();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public ArrayList loadFiles() throws DetailedSdkException {
        try {
            return storageHandler.loadFiles();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while loading files from storage", e);
        }
    }

    public void storeMobileAppId(long mobileAppId) throws DetailedSdkException {
        try {
            // While registered this is a no-op, so a later initialize with a different id does not
            // replace the id the device registered with. The field changes only after the write
            // succeeds.
            if (!isRegistered()) {
                storageHandler.storeMobileAppId(mobileAppId);
                this.mobileAppId = mobileAppId;
            }
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error storing mobile app id", e);
        }
    }

    @Override
    public void notifyAddFileResult(SdkError error) {
        eventDispatcher.notifyAddFileResult(error);
    }

    @Override
    public boolean isInterfaceEnabled(final InterfaceId interfaceId) throws DetailedSdkException {
        try {
            return this.interfaceManager.isInterfaceEnabled(interfaceId);
        } catch (InterfaceException e) {
            throw new DetailedSdkException(e.getError(), "Error while check if the interface is enabled", e);
        }
    }

    public void sendDeviceInfos(DeviceInfos infos) throws DetailedSdkException {
        infos.validate();
        // The infos are always queued first. If an upload is still waiting for its result, the
        // method stops there and syncDeviceInfo flushes the queue later; otherwise sendPending
        // pushes the queue now.
        deviceInfoHandler.enqueue(infos);
        if (deviceInfoPending) {
            return;
        }
        try {
            deviceInfoHandler.sendPending();
        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public void addEventInfoListener(EventInfo eventInfo) {
        eventDispatcher.addEventInfoListener(eventInfo);
    }

    @Override
    public void onFileEvent(FileEvent fileEvent, SdkFile file, InterfaceId interfaceId, long fileId, long size) {
        eventDispatcher.onFileEvent(fileEvent, file, interfaceId, fileId, size);
    }

    public void storeRegistered(boolean registered) throws DetailedSdkException {
        try {
            storageHandler.storeRegistered(registered);
            // The field follows the storage write, so a failed write leaves the old in-memory
            // value.
            this.registered = registered;
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while setting stored data", e);
        }
    }

    /**
     * The lock has a single permit and waits up to 5000 ms. Both a timeout and an interrupt
     * surface as a general-error DetailedSdkException. Each successful acquire must be matched by exactly
     * one releaseLock.
     */
    @Override
    public void acquireLock() throws DetailedSdkException {
        try {
            if (!this.pluginLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
                final SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                throw new DetailedSdkException(error, "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e) {
            final SdkError error = ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while acquire lock for plugin operation ", e);
        }
    }

    @Override
    public DeviceInfos getDeviceInfos() throws DetailedSdkException {
        try {
            return deviceInfoHandler.getDeviceInfos();
        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    public byte[] sdkVersionBase64() throws DetailedSdkException {
        try {
            // Base64 form of getSdkVersion, handed to the plugin by configurePluginInit.
            return ErrorFactory.encodeBase64(getSdkVersion());
        } catch (Base64Exception e) {
            throw new DetailedSdkException(e.getError(), "Error while converting sdk version to base64", e);
        }
    }

    @Override
    public OsType getOsType() throws DetailedSdkException {
        try {
            return storageHandler.getOsType();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting OsType from storage", e);
        }
    }

    @Override
    public void onFileEventBackend(SdkFile file, InterfaceId interfaceId, long arg1, long arg2) {
        eventDispatcher.onFileEventBackend(file, interfaceId, arg1, arg2);
    }

    public void storeName(String name) throws DetailedSdkException {
        try {
            storageHandler.storeName(name);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public List getFiles() throws DetailedSdkException {
        try {
            return fileStore.getFiles();
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting files", e);
        }
    }

    @Override
    public void updateDevice(String name, DeviceProfile profile) throws DetailedSdkException {
        // Only name and profile are set; the new DeviceInfos goes through the same queue as
        // sendDeviceInfos.
        DeviceInfos infos = new DeviceInfos();
        infos.setName(name);
        infos.setProfile(profile);
        sendDeviceInfos(infos);
    }

    public void resetEvents() {
        // Only tells listeners that a sync has started; startSync calls it just before the backend
        // request.
        eventDispatcher.notifySyncStarted();
    }

    @Override
    public void activateInterface(final InterfaceId interfaceId) throws DetailedSdkException {
        try {
            // Uses the persisted mobileAppId, not appId, in MobileAppIdMode; deactivateInterface
            // does the same.
            this.interfaceManager.activateInterface(mobileAppId, InterfaceMode.MobileAppIdMode, interfaceId);
        } catch (InterfaceException e) {
            throw new DetailedSdkException(e.getError(), "Error while activating the interface", e);
        }
    }

    @Override
    public boolean deactivateInterfaceOnPlugin(final long mobileAppId, final InterfaceMode mode, final InterfaceId interfaceId) throws DetailedSdkException {
        try {
            // Goes straight to the plugin with the caller's id and mode, without the interface
            // manager, and returns the plugin's result.
            return pluginHandler.deactivateInterface(mobileAppId, mode, interfaceId);
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while deactivate the interface", e);
        }
    }

    public void storeDeviceId(String deviceId) throws DetailedSdkException {
        try {
            // The field is assigned before the write, so it holds the new id even if storage
            // throws.
            this.deviceId = deviceId;
            storageHandler.storeDeviceId(deviceId);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public void storeLcMessage(byte[] data, LcMessageType type, FileInterface fileInterface) throws DetailedSdkException {
        try {
            // LCPROJ records must name their file interface; other types may pass null. The
            // DetailedSdkException thrown here propagates unchanged, because only BackendException
            // is caught.
            if (LcMessageType.LCPROJ == type && fileInterface == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Filename must be valid");
                throw new DetailedSdkException(error, "Error while store LC message from mobile");
            }
            // Mobile-origin records carry source MOB and InterfaceId.UNKNOWN, together with the
            // persisted mobile app id and the current in-memory device id.
            messageBuffer.enqueue(LcMessageSource.MOB, type, fileInterface, mobileAppId, getDeviceId(), InterfaceId.UNKNOWN, data);
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while store LC message from mobile");
        }
    }

    @Override
    public String getDeviceName() throws DetailedSdkException {
        try {
            return storageHandler.getDeviceName();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    public void loadFilesFromStorage() throws DetailedSdkException {
        try {
            // Fills the file store from storage; restoreState runs this before checkMetaData and
            // checkFiles.
            fileStore.load();
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while loading files from storage", e);
        }
    }

    @Override
    public synchronized void initialize(long mobileAppId, String userName, String password, String baseUrl) throws DetailedSdkException {
        try {
            // The first call creates and binds the plugin client, opens storage, passes the
            // detected security category to the plugin, configures it with the SDK version and
            // restores any stored registration.
            if (!initialized) {
                this.pluginHandler = new PluginClient(this.context);
                this.pluginHandler.setListener(this);
                this.pluginHandler.bind();
                this.storageHandler = new StorageHandler(this.context, this);
                this.storageHandler.open();
                final SecurityCategory pluginSecurityCategory = this.storageHandler.detectSecurityCategory();
                this.pluginHandler.setSecurityCategory(pluginSecurityCategory);
                this.configurePluginInit();
                this.restoreState();
            }
            // These run on every call, so repeated calls report interface states again and reapply
            // the backend URL, certificates and credentials.
            pluginHandler.reportInterfaceStates();
            configureBackend(userName, password, baseUrl);
            // Only on the first call: the given id is stored if unregistered, and a registered
            // device sends its stored device infos again.
            if (!initialized) {
                storeMobileAppId(mobileAppId);
                if (isRegistered()) {
                    refreshDeviceInfos();
                }
            }
            // appId follows every call, even when storeMobileAppId kept the older registered id,
            // so the two ids can differ.
            this.appId = mobileAppId;
            // Set only after every step succeeds. A failure leaves it false, so the next call
            // repeats first-time setup and builds new plugin and storage handlers.
            initialized = true;
        } catch (PluginException | StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public SupportedInterfaces getSupportedInterfaces() throws DetailedSdkException {
        try {
            // Returns the stored set; readSupportedInterfaces asks the plugin instead.
            return storageHandler.getSupportedInterfaces();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while the supported interfaces from storage", e);
        }
    }

    public void storePushToken(String pushToken) throws DetailedSdkException {
        try {
            storageHandler.storePushToken(pushToken);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while setting push token", e);
        }
    }

    @Override
    public void onFileUpdate(FileEvent fileEvent, SdkFile file, InterfaceId interfaceId, long arg1, long arg2) {
        eventDispatcher.onFileUpdate(fileEvent, file, interfaceId, arg1, arg2);
    }

    @Override
    public void activateFile(SdkFile file) throws DetailedSdkException {
        try {
            fileStore.activateFile(file);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while activate file " + file, e);
        }
    }

    public void loadSettings() throws DetailedSdkException {
        try {
            // Only the mobile app id is loaded; restoreState calls this so that interface
            // activation and LC records use the registered id.
            this.mobileAppId = storageHandler.loadMobileAppId();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while loading settings from storage", e);
        }
    }

    @Override
    public int removePendingLcMessages() throws DetailedSdkException {
        try {
            return storageHandler.removePendingLcMessages();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while remove pending lc messages");
        }
    }

    @Override
    public void addListenerInfo(ListenerInfo listenerInfo) {
        eventDispatcher.addListenerInfo(listenerInfo);
    }

    public int pendingCount() {
        // Current size of the message buffer; notifyCount reports it to listeners.
        return this.messageBuffer.size();
    }

    @Override
    public void deactivateInterface(final InterfaceId interfaceId) throws DetailedSdkException {
        try {
            this.interfaceManager.deactivateInterface(mobileAppId, InterfaceMode.MobileAppIdMode, interfaceId);
        } catch (InterfaceException e) {
            throw new DetailedSdkException(e.getError(), "Error while deactivating the interface", e);
        }
    }

    @Override
    public synchronized void setContext(Context context) {
        // Only the first initialize uses the context; setting it later does not rebind the plugin
        // or reopen storage.
        this.context = context;
    }

    @Override
    public void notifyDisconnected(UUID uuid, InterfaceId interfaceId) {
        eventDispatcher.notifyDisconnected(uuid, interfaceId);
    }

    @Override
    public void notifyConnected(UUID uuid, long timestamp, final int rssi, InterfaceId interfaceId) {
        eventDispatcher.notifyConnected(uuid, timestamp, rssi, interfaceId);
    }

    @Override
    public String getDeviceId() {
        // Returns the in-memory id, empty while unregistered; getStoredDeviceId reads storage
        // instead.
        return deviceId;
    }

    @Override
    public boolean isFileDefaultMode(final SdkFile file, final FileMode mode) throws DetailedSdkException {
        try {
            return fileStore.isDefaultMode(file, mode);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting default mode for file " + file, e);
        }
    }

    @Override
    public void setFileState(SdkFile file) throws DetailedSdkException {
        try {
            pluginHandler.setFileState(file);
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while setting file state " + file, e);
        }
    }

    @Override
    public String getDeviceModel() throws DetailedSdkException {
        try {
            return storageHandler.getDeviceModel();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void onUnregisterResult(SdkError error) {
        // Local data is wiped on success and also on BACKEND_REMOTE_ERROR; any other failure keeps
        // the registration.
        if (error.isSuccess() || SdkError.SdkStatusCode.BACKEND_REMOTE_ERROR == error.getStatusCode()) {
            try {
                // A cleanup failure is swallowed, so listeners still get the backend's result
                // below.
                cleanUp();
            } catch (DetailedSdkException ex) {
                //ignored
            }
        }
        eventDispatcher.notifyUnregisterResult(error);
    }

    @Override
    public void startRegistration(String deviceName, String pushToken, DeviceProfile profile, RegistrationCallback callback) {
        try {
            // The supported interfaces come from the plugin first. Push token and profile are
            // saved before the backend call so that completeRegistration can persist them. If the
            // plugin read or the request fails, cancelRegistration reports the error to listeners
            // instead of throwing.
            this.supportedInterfaces = readSupportedInterfaces();
            this.pendingPushToken = pushToken;
            this.pendingProfile = profile;
            this.backendHandler.register(appId, pushToken, profile, deviceName, this.supportedInterfaces, callback);
        } catch (DetailedSdkException | BackendException e) {
            cancelRegistration(e.getError());
        }
    }

    @Override
    public void removeListenerInfo(ListenerInfo listenerInfo) {
        eventDispatcher.removeListenerInfo(listenerInfo);
    }

    @Override
    public void storeLcMessageRecord(LcMessage record) throws DetailedSdkException {
        try {
            // Writes the record straight to storage, without the message buffer used by
            // storeLcMessage.
            storageHandler.storeLcMessage(record);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while store LC Message");
        }
    }

    @Override
    public JSONArray fetchPendingLcMessages() throws DetailedSdkException {
        try {
            // Goes through the message buffer; fetchPendingLcMessagesJson reads storage directly
            // instead.
            return messageBuffer.fetchPending();
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public void storeFile(SdkFile file) throws DetailedSdkException {
        try {
            this.storageHandler.storeFile(file);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while storing file " + file, e);
        }
    }

    @Override
    public void updateInterfaceStatus(final InterfaceId interfaceId, final InterfaceStatus status) {
        // The manager records the new status before listeners hear of it.
        this.interfaceManager.updateInterfaceStatus(interfaceId, status);
        eventDispatcher.updateInterfaceStatus(interfaceId, status);
    }

    @Override
    public void clearPendingLcMessages() throws DetailedSdkException {
        try {
            // Delegates to the buffer's acknowledge; a buffer failure keeps its SdkError but is
            // thrown without the cause.
            messageBuffer.acknowledge();
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while remove pending Lc Messages");
        }
    }

    @Override
    public void notifyConnectError(SdkError error, UUID uuid, InterfaceId interfaceId) {
        eventDispatcher.notifyConnectError(error, uuid, interfaceId);
    }

    @Override
    public String getPendingToken() throws DetailedSdkException {
        // With no pending registration this throws a general error, which makes finishRegistration
        // fail and report that error.
        if (this.pendingToken == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "No pending registration found");
            throw new DetailedSdkException(error, "No pending registration found");
        }
        return this.pendingToken;
    }

    @Override
    public DeviceInfos getCurrentDeviceInfos() throws DetailedSdkException {
        try {
            return deviceInfoHandler.getCurrentDeviceInfos();
        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void addFileListener(FileListener fileListener) {
        eventDispatcher.addFileListener(fileListener);
    }

    @Override
    public void removeFile(SdkFile file) throws DetailedSdkException {
        try {
            this.storageHandler.removeFile(file);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while removing file " + file, e);
        }
    }

    @Override
    public void releaseLock() {
        // Must follow a successful acquireLock; a Semaphore does not track owners, so an extra
        // release adds a permit and lets two callers hold the lock.
        this.pluginLock.release();
    }

    @Override
    public List getFilesByState(FileState fileState) throws DetailedSdkException {
        try {
            return this.fileStore.getFilesByState(fileState);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting files", e);
        }
    }

    @Override
    public void notifyFileChanged(SdkFile file) {
        eventDispatcher.notifyFileChanged(file);
    }

    @Override
    public void notifyKeyModeChanged(final MessageCallback callback, InterfaceId interfaceId) {
        eventDispatcher.notifyKeyModeChanged(callback, interfaceId);
    }

    @Override
    public void storeReaderLcMessage(final byte[] message, InterfaceId interfaceId, FileInterface fileInterface) throws DetailedSdkException {
        try {
            messageBuffer.enqueue(LcMessageSource.HOST, LcMessageType.LCPROJ, fileInterface, this.mobileAppId,
                    getDeviceId(), interfaceId, message);
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while store LC message from reader");
        }
    }

    @Override
    public void notifyFileEvent(SdkFile file, InterfaceId interfaceId, long downloadCount, long timeStamp) {
        eventDispatcher.notifyFileEvent(file, interfaceId, downloadCount, timeStamp);
    }

    @Override
    public SdkFile getFileByInterface(FileInterface fInterface) throws DetailedSdkException {
        try {
            return fileStore.getFileByInterface(fInterface);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting file " + fInterface, e);
        }
    }

    @Override
    public void stopPlugin() {
        try {
            // Any failure while stopping is swallowed; callers get no signal.
            this.pluginHandler.stop();
        } catch (Exception ex) {
            //ignored
        }
    }

    @Override
    public void notifyFileIdTime(UUID uuid, long timestamp, final int rssi, InterfaceId interfaceId) {
        eventDispatcher.notifyFileIdTime(uuid, timestamp, rssi, interfaceId);
    }

    @Override
    public void notifyConfirmationResult(SdkError error) {
        eventDispatcher.notifyConfirmationResult(error);
    }

    @Override
    public List fetchMigrationInfo() throws DetailedSdkException {
        try {
            return this.fileStore.getMigrationInfo();
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting the migration info");
        }
    }

    @Override
    public void sendMessageRaw(byte[] message, InterfaceId interfaceId) {
        // Sent through the dispatcher's password-message path, with no callback, unlike
        // dispatchMessage.
        eventDispatcher.dispatchPasswordMessage(message, interfaceId);
    }

    @Override
    public boolean hasActiveInterface() {
        return interfaceManager.hasActiveInterface();
    }

    /**
     * When registered, this asks the backend to unregister. Otherwise it reports
     * SDK_NOT_REGISTERED through onUnregisterResult instead of throwing.
     */
    @Override
    public void unregister() {
        try {
            if (isRegistered()) {
                backendHandler.unregister();
            } else {
                onUnregisterResult(ErrorFactory.createError(ErrorCode.SDK_NOT_REGISTERED, "not registered"));
            }
        } catch (BackendException e) {
            onUnregisterResult(e.getError());
        }
    }

    @Override
    public boolean activateInterfaceOnPlugin(final long appId, final InterfaceMode mode, final InterfaceId interfaceId) throws DetailedSdkException {
        try {
            // Returns the plugin's result for the caller-supplied id and mode.
            return this.pluginHandler.activateInterface(appId, mode, interfaceId);
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while activate the interface", e);
        }
    }

    @Override
    public SecurityCategory getSecurityCategory() throws DetailedSdkException {
        try {
            return storageHandler.getSecurityCategory();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public String communicatePlugin(String tan) throws DetailedSdkException {
        try {
            final String ret = this.pluginHandler.communicate(tan);
            return ret;
        } catch (Exception e) {
            final SdkError error = ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new DetailedSdkException(error, "Error while communicate with the plugin");
        }
    }

    @Override
    public int getLcCounter() throws DetailedSdkException {
        try {
            // Reads the counter stored by the storage handler as an int, which is separate from
            // the long lcCounter field returned by getLcCounterValue.
            return this.storageHandler.getLcMessageCounter();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public SupportedInterfaces readSupportedInterfaces() throws DetailedSdkException {
        try {
            return pluginHandler.getSupportedInterfaces();
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while the supported interfaces from plugin", e);
        }
    }

    @Override
    public void onFileSyncResult(SdkError error) {
        // A successful file step continues the backend sync, so the sync stays open and finishSync
        // is not called. A failure, or a failure to continue, ends the sync with that error.
        if (error.isSuccess()) {
            try {
                backendHandler.continueSync();
            } catch (BackendException e) {
                error = e.getError();
                finishSync(error);
            }
        } else {
            finishSync(error);
        }
    }

    @Override
    public void deactivateFile(SdkFile file, boolean keepDefault) throws DetailedSdkException {
        try {
            fileStore.deactivateFile(file, keepDefault);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while deactivate file " + file, e);
        }
    }

    @Override
    public void updateFileMode(SdkFile file) {
        interfaceManager.updateFileMode(file);
    }

    @Override
    public void markAllLcMessagesPending() throws DetailedSdkException {
        try {
            // Marks every buffered message as pending; markLcMessagePending limits the marking by
            // size instead.
            messageBuffer.markPending();
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while mark LC messages pending");
        }
    }

    @Override
    public void removeFileListener(FileListener fileListener) {
        eventDispatcher.removeFileListener(fileListener);
    }

    @Override
    public void handleError(SdkError error) {
        // Any reported error ends a running sync and reaches sync listeners, clearing fullSync
        // only if the error is a success.
        finishSync(error);
    }

    @Override
    public void setProjectAddressing(boolean flag) {
        interfaceManager.setProjectIdAddressing(flag);
    }

    @Override
    public void resetFileStates(SdkFile file) throws DetailedSdkException {
        try {
            fileStore.resetFileStates(file);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while resetting file states" + file, e);
        }
    }

    public void refreshDeviceInfos() throws DetailedSdkException {
        // Sends the full stored device infos through the queue again; initialize uses this for
        // registered devices.
        sendDeviceInfos(getDeviceInfos());
    }

    @Override
    public DeviceProfile getDeviceProfile() throws DetailedSdkException {
        try {
            return storageHandler.getDeviceProfile();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void notifyRemoveFileResult(SdkError error) {
        eventDispatcher.notifyRemoveFileResult(error);
    }

    public void checkMetaData() throws DetailedSdkException {
        boolean needsUpdate = false;
        try {
            // A FileStoreException from the lookup below means the store does not know that file;
            // the loop stops at the first such file.
            List<FileName> metaDatas = pluginHandler.getMetaData();
            // a plugin file that the store does not know triggers a full sync
            for (FileName fName : metaDatas) {
                try {
                    fileStore.getFileByName(fName);
                } catch (FileStoreException ex) {
                    needsUpdate = true;
                    break;
                }
            }
            // The flag is not lowered when every file is known, so an earlier request survives
            // until startSync consumes it.
            if (needsUpdate) {
                needsFileRefresh = true;
            }
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while checking meta data ", e);
        } catch (Exception e) {
            throw new DetailedSdkException(ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e), "Error while checking meta data", e);
        }
    }

    @Override
    public SdkFile getFileByName(FileName fName) throws DetailedSdkException {
        try {
            return fileStore.getFileByName(fName);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error getting file with filename " + fName, e);
        }
    }

    @Override
    public void addConnectListener(ConnectListener connectListener) {
        eventDispatcher.addConnectListener(connectListener);
    }

    public void checkFiles() throws DetailedSdkException {
        try {
            List<SdkFile> files = fileStore.getStoredFiles();
            for (SdkFile file : files) {
                // Only installed files are checked; other files stay in the store untouched.
                if (!file.isInstalled())
                    continue;
                // Starts as true so a FILE_NOT_FOUND from the plugin removes the file; otherwise
                // the plugin's validity flag decides. Example: plugin reports valid, file kept;
                // reports invalid or not found, file removed.
                boolean deleteFile = true;
                // Rebuilt from name and version only; a FileNameException here reaches the generic
                // handler and becomes a general error.
                FileName fName = new FileName(file.getFileName().getName(), file.getFileName().getVersion());
                try {
                    deleteFile = !pluginHandler.getFileInfo(fName).isValid();
                } catch (PluginException e) {
                    // Any other plugin error aborts the loop; files already removed earlier in the
                    // loop stay removed.
                    if (e.getError().getDetail().getCode() != app.plugin.ErrorCode.FILE_NOT_FOUND.getCode()) {
                        throw new PluginException(e.getError());
                    }
                }
                if (deleteFile) {
                    fileStore.removeFile(file);
                }
            }
        } catch (FileStoreException | PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while checking files ", e);
        } catch (Exception e) {
            throw new DetailedSdkException(ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e), "Error while checking files", e);
        }
    }

    /**
     * The code is only forwarded while a registration is pending, which setPendingRegistration
     * marks. Otherwise listeners get a general error.
     */
    @Override
    public void confirmRegistration(String confirmationCode) {
        try {
            if (registrationPending) {
                backendHandler.confirmRegistration(confirmationCode);
            } else {
                notifyConfirmationResult(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "no pending registration"));
            }
        } catch (BackendException e) {
            notifyConfirmationResult(e.getError());
        }
    }

    @Override
    public void addScanListener(ScanListener scanListener) {
        eventDispatcher.addScanListener(scanListener);
    }

    @Override
    public void cancelRegistration(SdkError error) {
        // Clears both pending markers before notifying, so a confirmRegistration made from a
        // listener is refused.
        registrationPending = false;
        pendingToken = null;
        eventDispatcher.notifyRegistration(error);
    }

    @Override
    public SecurityCategory getDeviceSecurityCategory() {
        // Detects the category now, whereas getSecurityCategory returns the stored one.
        return storageHandler.detectSecurityCategory();
    }

    public void resetDeviceInfos() {
        deviceInfoHandler.reset();
    }

    @Override
    public void connectReader(final ReaderInfo readerInfo, final int timeout) throws DetailedSdkException {
        try {
            pluginHandler.connectReader(readerInfo, timeout);
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while try to connect to reader", e);
        }
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    public void cleanUp() throws DetailedSdkException {
        try {
            // Order: file store, interface manager and in-memory identity first, then the plugin,
            // then storage. If a later step throws, earlier ones are not undone, so registered may
            // already be false while storage still holds data.
            this.fileStore.clear();
            this.interfaceManager.reset();
            this.registered = false;
            this.deviceId = "";
            this.pluginHandler.cleanUp();
            this.storageHandler.clear();
            // After clearing, the stored security category is reset to a freshly detected value.
            this.storageHandler.resetSecurityCategory(this.storageHandler.detectSecurityCategory());
        } catch (StorageException | PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while clean up", e);
        }
    }

    @Override
    public void finishRegistration(SdkError error, String deviceName) throws DetailedSdkException {
        try {
            // Persists using appId and the values saved by startRegistration; getPendingToken
            // throws first if no registration is pending.
            completeRegistration(appId, getPendingToken(), pendingPushToken, pendingProfile, supportedInterfaces, deviceName);
            // Pending state is cleared only on success; after a failure the token remains and
            // confirmRegistration still forwards a code.
            pendingToken = null;
            supportedInterfaces = null;
            registrationPending = false;
        } catch (DetailedSdkException e) {
            // The error is replaced so that the finally block reports the failure instead of the
            // backend's result.
            error = e.getError();
            throw new DetailedSdkException(e.getError(), "Error while finishing registration", e);
        } finally {
            // Listeners get the confirmation result on both paths, even when an exception is
            // thrown afterwards.
            eventDispatcher.notifyConfirmationResult(error);
        }
    }

    @Override
    public String getPushToken() throws DetailedSdkException {
        try {
            return storageHandler.getPushToken();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting push token", e);
        }
    }

    public void configurePluginInit() throws DetailedSdkException {
        try {
            // Gives the plugin the Base64 SDK version; the first initialize runs this before
            // restoreState.
            pluginHandler.configure(sdkVersionBase64());
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while configure plugin", e);
        }
    }

    @Override
    public void startSync() {
        try {
            try {
                // Queued device infos are pushed first, whether or not a sync is running; their
                // errors are ignored.
                deviceInfoHandler.sendPending();
            } catch (DeviceInfoException e) {
                //ignored
            }
            // A sync already running is left alone, and the caller gets no notification.
            if (syncing)
                return;
            // A pending file refresh upgrades this sync to full. Example: checkMetaData finds an
            // unknown file, needsFileRefresh becomes true, this call sends fullSync true and
            // lowers the request; if that sync fails, fullSync stays true for the next call.
            if (needsFileRefresh) {
                fullSync = true;
                needsFileRefresh = false;
            }
            syncing = true;
            resetEvents();
            backendHandler.startSync(fullSync);
        } catch (BackendException e) {
            // A synchronous backend failure ends the sync at once, which resets syncing and
            // notifies listeners.
            finishSync(e.getError());
        }
    }

    /**
     * Only deployed files are reported to the backend. Any other state, or any failure, reaches
     * listeners through notifyRemoveFileResult; the success path returns without a notification.
     */
    @Override
    public void requestRemoveFile(SdkFile file) {
        SdkError error = null;
        try {
            try {
                deviceInfoHandler.sendPending();
            } catch (DeviceInfoException e) {
                //ignored
            }
            if (file.getState() != FileState.deployed) {
                error = ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + file.getState());
                notifyRemoveFileResult(error);
                return;
            }
            // Only name and version go to the backend.
            FileName fName = new FileName(file.getFileName().getName(), file.getFileName().getVersion());
            backendHandler.requestFileRemoval(fName);
            return;
        } catch (final FileNameException e) {
            error = ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
        } catch (final BackendException e) {
            error = e.getError();
        } catch (final Exception e) {
            // Any other exception maps to a default general error without its cause.
            error = ErrorFactory.createDefaultError(ErrorCode.GENERAL_ERROR);
        }
        notifyRemoveFileResult(error);
    }

    public void configurePluginPoll() throws DetailedSdkException {
        try {
            // Reads the device id from storage, not from the deviceId field, and passes the plugin
            // its byte form.
            pluginHandler.setDeviceId(getPluginDeviceId());
        } catch (PluginException e) {
            throw new DetailedSdkException(e.getError(), "Error while configure plugin", e);
        }
    }

    @Override
    public void notifyCardFound(long cardId, InterfaceMode mode, InterfaceId interfaceId) {
        eventDispatcher.notifyCardFound(cardId, mode, interfaceId);
    }

    @Override
    public SdkFile getFileByDefinition(FileDefinition fileDefinition) throws DetailedSdkException {
        try {
            return fileStore.getFileByDefinition(fileDefinition);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error getting file with file definition id " + fileDefinition, e);
        }
    }

    @Override
    public void requestAddFile(SdkFile file) {
        requestAddFile(file, null);
    }

    @Override
    public void clearErrorHandler(SdkError error) {

    }

    public byte[] getPluginDeviceId() throws DetailedSdkException {
        try {
            // Converts the stored device id to bytes; a conversion failure keeps its SdkError but
            // is thrown without the cause.
            return ErrorFactory.toDeviceIdBytes(getStoredDeviceId());
        } catch (Base64Exception e) {
            throw new DetailedSdkException(e.getError(), "Error while getting device id");
        }
    }

    @Override
    public void sendMessage(byte[] message, final MessageCallback callback, InterfaceId interfaceId) throws DetailedSdkException {
        try {
            pluginHandler.sendMessage(message, callback, interfaceId);
        } catch (PluginException e) {
            SdkError error;
            // Same mapping as sendPassword, but the code passed through unchanged is
            // LC_MESSAGE_QUEUE_FULL.
            if (app.plugin.ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == e.getError().getDetail().getCode()) {
                error = e.getError();
            } else {
                error = ErrorFactory.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while sending message", e);
            }
            throw new DetailedSdkException(error, "Error while sending message", e);
        }
    }

    @Override
    public void notifyReaderInfo(InterfaceId interfaceId, ReaderInfo readerInfo) {
        // The interface id is not forwarded; listeners get only the reader info.
        eventDispatcher.notifyReaderInfo(readerInfo);
    }

    public String getStoredDeviceId() throws DetailedSdkException {
        try {
            return storageHandler.getStoredDeviceId();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void setPendingRegistration(SdkError error, String pendingToken) {
        // The pending state is set whatever error is passed in, and listeners receive that error.
        registrationPending = true;
        this.pendingToken = pendingToken;
        eventDispatcher.notifyRegistration(error);
    }

    @Override
    public String getSdkVersionFromStorage() throws DetailedSdkException {
        try {
            return storageHandler.getSdkVersion();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting the SDK version from storage", e);
        }
    }

    public String readStoredDeviceId() throws DetailedSdkException {
        try {
            // Reads through readDeviceId, the call restoreState uses, while getStoredDeviceId goes
            // through a different storage method.
            return storageHandler.readDeviceId();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public int markLcMessagePending(final int maxBytes) throws DetailedSdkException {
        try {
            // Storage marks messages pending up to maxBytes, and its count is returned unchanged.
            return this.storageHandler.markLcMessagePending(maxBytes);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while mark LC Message as pending");
        }
    }

    @Override
    public long getLcCounterValue() {
        return lcCounter;
    }

    public long loadLcCounter() throws DetailedSdkException {
        try {
            return storageHandler.loadLcCounter();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void storeLcCounter(long count) throws DetailedSdkException {
        try {
            // The field changes only after the write succeeds, so a failed write leaves the old
            // in-memory value.
            storageHandler.storeLcCounter(count);
            lcCounter = count;
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public boolean isInterfaceActivated(final InterfaceId interfaceId) throws DetailedSdkException {
        try {
            return this.interfaceManager.isInterfaceActivated(interfaceId);
        } catch (InterfaceException e) {
            throw new DetailedSdkException(e.getError(), "Error while check if the interface is activated", e);
        }
    }

    @Override
    public void sendDeviceInfosToBackend(DeviceInfos infos) throws DetailedSdkException {
        // Raised before the request, so sendDeviceInfos queues instead of sending until
        // syncDeviceInfo clears it.
        deviceInfoPending = true;
        try {
            backendHandler.sendDeviceInfos(infos);
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public JSONArray fetchPendingLcMessagesJson() throws DetailedSdkException {
        try {
            return storageHandler.fetchPendingLcMessages();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while fetch pending LC Message");
        }
    }

    public void configureBackend(String userName, String password, String baseUrl) throws DetailedSdkException {
        try {
            this.backendHandler.setBaseUrl(baseUrl);
            // Certificates come from storage, or an empty array when storage fails.
            this.backendHandler.setCertificates(checkCertificates, loadCertificates());
            this.backendHandler.setUserName(userName);
            this.backendHandler.setPassword(password);
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while configure backend", e);
        }
    }

    @Override
    public void handleFileUpdate(FileUpdate update) throws DetailedSdkException {
        try {
            this.fileStore.handleFileUpdate(update);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while handling file update from server");
        }
    }

    @Override
    public void syncDeviceInfo(SdkError error) {
        try {
            // Without a sent batch there is nothing to reconcile; the finally block still clears
            // the pending flag.
            DeviceInfos stored = deviceInfoHandler.getSentInfos();
            if (stored == null)
                return;
            // On failure the sent infos are queued again for a later attempt.
            if (!error.isSuccess()) {
                deviceInfoHandler.requeue(stored);
                return;
            }
            DeviceInfos current = getCurrentDeviceInfos();
            // Combines the current stored infos with what was sent; only non-null fields of the
            // result are written below, so absent fields keep their stored values.
            DeviceInfos merged = DeviceInfos.merge(current, stored);
            // If the merged infos fail validation nothing is stored, but the queue is still
            // flushed below.
            if (merged.validate()) {
                if (merged.getName() != null) {
                    storageHandler.storeDeviceName(merged.getName());
                }
                if (merged.getModel() != null) {
                    storageHandler.storeDeviceModel(merged.getModel());
                }
                if (merged.getManufacturer() != null) {
                    storageHandler.storeManufacturer(merged.getManufacturer());
                }
                if (merged.getOsVersion() != null) {
                    storageHandler.storeOsVersion(merged.getOsVersion());
                }
                if (merged.getProfile() != null) {
                    storageHandler.storeDeviceProfile(merged.getProfile());
                }
                if (merged.getPushToken() != null) {
                    storageHandler.storePushToken(merged.getPushToken());
                }
                if (merged.getSupportedInterfaces() != null) {
                    storageHandler.storeSupportedInterfaces(merged.getSupportedInterfaces());
                }

                if (merged.getOsType() != null) {
                    storageHandler.storeOsType(merged.getOsType());
                }
                if (merged.getSecurityCategory() != null) {
                    storageHandler.storeSecurityCategory(merged.getSecurityCategory());
                }
            }
            deviceInfoPending = false;
            // Sends any infos queued while this upload was in flight.
            deviceInfoHandler.sendPending();
        } catch (DeviceInfoException | StorageException | DetailedSdkException e) {
            //ignored
        } finally {
            // Cleared on every path, including the early returns and swallowed errors.
            deviceInfoPending = false;
        }
    }

    public void storeSupportedInterfaces(SupportedInterfaces supportedInterfaces) throws DetailedSdkException {
        try {
            storageHandler.storeSupportedInterfaces(supportedInterfaces);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public void notifyCardRemoved(long cardId, InterfaceMode mode, InterfaceId interfaceId) {
        eventDispatcher.notifyCardRemoved(cardId, mode, interfaceId);
    }

    @Override
    public void initializeBackends() throws DetailedSdkException {
        try {
            // Each helper receives this controller; this must run before initialize, whose restore
            // and backend configuration use these objects. Calling it again replaces every helper
            // and the state they hold.
            this.eventDispatcher = new EventDispatcher(this);
            this.fileStore = new FileStore(this);
            this.interfaceManager = new InterfaceManager(this);
            this.deviceInfoHandler = new DeviceInfoHandler(this);
            this.messageBuffer = new MessageBuffer(this);
            this.backendHandler = new BackendClient();
            this.backendHandler.setListener(this);
            this.backendHandler.setSdkVersion(getSdkVersion());
        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    public void storeSecurityCategory(SecurityCategory category) throws DetailedSdkException {
        try {
            storageHandler.storeSecurityCategory(category);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public String getDeviceInfoValue() throws DetailedSdkException {
        try {
            // Returns the stored OS version.
            return storageHandler.getOsVersion();
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getSdkVersion() {
        // Fixed value used in Base64 for the plugin configuration and as-is for the backend
        // client.
        return "3.1.0.0";
    }

    /**
     * A download is requested only for available or rejected files. A null id list requests the
     * whole file; otherwise only the given ids are requested. Errors go to notifyAddFileResult and
     * are not thrown.
     */
    public void requestAddFile(final SdkFile file, final List rawUuids) {
        SdkError error = null;
        try {
            try {
                // Queued device infos are pushed first; their errors are ignored.
                deviceInfoHandler.sendPending();
            } catch (DeviceInfoException e) {
                //Ignored
            }
            FileState state = file.getState();
            // Example: a deployed file falls through to WRONG_FILE_STATE, which listeners receive.
            if (state == FileState.available || state == FileState.rejected) {
                // Only the URL and key are copied into the backend's FileLocation; a missing
                // location reaches the generic handler as a default general error.
                final FileLocation fileLocation = new FileLocation(file.getLocation().getUrl(), file.getLocation().getKey());
                if (rawUuids == null) {
                    backendHandler.requestFile(fileLocation);
                } else {
                    backendHandler.requestFileForIds(fileLocation, rawUuids);
                }
                return;
            }
            error = ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + file.getState());
            notifyAddFileResult(error);
            return;
        } catch (final BackendException e) {
            error = e.getError();
        } catch (Exception e) {
            error = ErrorFactory.createDefaultError(ErrorCode.GENERAL_ERROR);
        }
        notifyAddFileResult(error);
    }

    @Override
    public void setDefaultMode(SdkFile file, final FileMode fileMode, boolean isDefault) throws DetailedSdkException {
        try {
            fileStore.setDefaultMode(file, fileMode, isDefault);
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while setting file default mode to file " + file, e);
        }
    }

    @Override
    public void finishSync(SdkError error) {
        // fullSync is cleared only on success, while syncing is cleared on every result so the
        // next startSync can run.
        if (error.isSuccess()) {
            fullSync = false;
        }
        syncing = false;
        eventDispatcher.notifySyncResult(error);
    }

    public void storeOsType(OsType osType) throws DetailedSdkException {
        try {
            storageHandler.storeOsType(osType);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public void notifyCount(InterfaceId interfaceId) {
        // Reports the message buffer's current size for that interface.
        int count = pendingCount();
        eventDispatcher.notifyCount(count, interfaceId);
    }

    @Override
    public List getFilesFromStore() throws DetailedSdkException {
        try {
            return this.fileStore.getAllFiles();
        } catch (FileStoreException e) {
            throw new DetailedSdkException(e.getError(), "Error while getting files", e);
        }
    }

    public void storeDeviceProfile(DeviceProfile profile) throws DetailedSdkException {
        try {
            storageHandler.storeDeviceProfile(profile);
        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while setting push token", e);
        }
    }
}
