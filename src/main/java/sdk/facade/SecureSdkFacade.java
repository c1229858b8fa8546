/*
 * Exposes the SDK's public API as a process-wide singleton. It checks arguments, converts public
 * model types to engine types, and forwards each call to one SdkController engine. getInstance
 * binds the engine to an application context and initializes its backends once. Most operations
 * then need start to have run, and some also need a registered device. Methods that return or
 * declare SdkException turn engine DetailedSdkException failures into SdkException carrying an
 * OperationResult. The void registration, sync, reset, file enable/disable and reader-connect
 * methods instead hand SDK errors to a matching engine call such as cancelRegistration,
 * handleError or notifyConnectError.
 */
package sdk.facade;

import android.app.Service;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import app.backend.RegistrationCallback;

import app.core.ReaderInfo;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.model.DeviceProfile;
import app.model.FileDefinition;
import app.model.FileInterface;
import app.model.FileState;
import app.model.LcMessageType;
import app.model.SdkFile;

import app.model.NeonFile;
import app.model.ReaderMapper;
import app.model.StatusMapper;

import app.types.FileMode;
import app.types.InterfaceId;
import app.types.MessageCallback;

import app.sdk.DetailedSdkException;
import app.sdk.ErrorCode;
import app.sdk.ErrorFactory;
import app.sdk.SdkController;

import sdk.api.SdkApi;

import sdk.errors.SdkException;

import sdk.listeners.AdvertiseListener;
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
import sdk.model.OperationResult;
import sdk.model.ProtectionLevel;
import sdk.model.PushProvider;
import sdk.model.ReaderFrame;
import sdk.model.ResultCode;

/**
 * Implements SdkApi by delegation. Apart from the static singleton fields and the per-instance RF
 * lock, all state lives in the engine.
 */
public class SecureSdkFacade implements SdkApi {

    /**
     * Set by the first getInstance call that reaches creation. It holds the caller's own context
     * only when that context is a Service whose getApplicationContext returned null.
     */
    private static Context appContext = null;
    /**
     * Read without a lock on the fast path of getInstance and written only inside the instanceLock
     * block.
     */
    private static SdkApi instance;
    /**
     * Guards creation of instance, so concurrent first calls build only one facade.
     */
    private static final Object instanceLock = new Object();
    /**
     * Serializes setRfInterfaceActive and setNeonFileActive against each other and against
     * themselves.
     */
    private final Object rfLock;

    /**
     * Does all real work; the public methods here only validate and convert before calling it.
     */
    private final app.sdk.SdkApi engine;

    /**
     * The engine gets its context before initializeBackends runs. A backend failure becomes an
     * SdkException with GENERAL_ERROR and propagates out of getInstance, so instance stays null
     * and a later getInstance call tries again.
     */
    private SecureSdkFacade(Context context) throws SdkException {
        this.engine = new SdkController();
        engine.setContext(context);
        this.rfLock = new Object();
        try {
            engine.initializeBackends();
        } catch (DetailedSdkException e) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(op);
        }
    }

    //// helper

    @Override
    public String getSdkVersion() {
        // Needs no started check, unlike most API methods.
        return engine.getSdkVersion();
    }

    /**
     * Maps a scanned reader frame through ReaderMapper. A null frame and a null mapping result
     * both raise READER_FOUND_REPORT_INVALID, so callers always receive a non-null ReaderInfo.
     */
    private ReaderInfo toReport(ReaderFrame readerFrame) throws DetailedSdkException {
        if (readerFrame == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is null");
            throw new DetailedSdkException(error, "Reader found report is null");
        }

        ReaderInfo report = ReaderMapper.toReaderInfo(readerFrame);

        if (report == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is not valid");
            throw new DetailedSdkException(error, "Reader found report is not valid");
        }

        return report;
    }

    // hook run at the start of every public call; does nothing
    private void beforeCall() {
    }

    // hook run at the end of every public call; does nothing
    private void afterCall() {
    }

    /**
     * Double-checked creation: the first read skips locking once the facade exists. The second
     * read inside the lock stops a thread that waited on the lock from building a second facade.
     * Once the facade exists, the context argument is ignored, even when it is null.
     */
    public static SdkApi getInstance(Context context) throws SdkException {
        SdkApi localInstance = instance;
        if (localInstance != null) return localInstance;

        synchronized (instanceLock) {
            localInstance = instance;
            if (localInstance != null) return localInstance;

            // A null context is rejected only while the facade is still being created.
            if (context == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.GENERAL_ERROR, error);
                throw new SdkException(operationResult);
            }

            // The application context is preferred. A Service is used directly only if its
            // application context is null; any other context with a null application context ends
            // in the error below.
            appContext = context.getApplicationContext();
            if (appContext == null && context instanceof Service) appContext = context;

            if (appContext == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Context is null, not valid");

                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.GENERAL_ERROR, error);
                throw new SdkException(operationResult);
            }

            // Assigned only after construction succeeds, so a failing constructor leaves instance
            // null.
            instance = new SecureSdkFacade(appContext);
            return instance;
        }
    }

    /**
     * Resolves a public Card to the engine's SdkFile. Interface cards are looked up by
     * FileInterface and definition cards by FileDefinition; the interface flag is tested first
     * when both are set. Any exception in the block is caught by the catch-all and rewrapped
     * through fromThrowable with GENERAL_ERROR. That includes the SdkException raised here for a
     * null or unclassified card and any failure of the engine lookup.
     */
    private SdkFile toFile(Card card) throws SdkException {

        SdkFile sdkFile;
        try {
            if (card == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File not valid");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.GENERAL_ERROR, error);
                throw new SdkException(operationResult);
            }

            if (card.isInterfaceFile()) {
                FileInterface fi = new FileInterface(card.getFileId(), card.getInterfaceData());
                sdkFile = engine.getFileByInterface(fi);

            } else if (card.isDefinitionFile()) {
                FileDefinition fd = new FileDefinition(card.getFileId(), card.getDefinitionData());
                sdkFile = engine.getFileByDefinition(fd);
            } else {
                SdkError error = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File not valid");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.GENERAL_ERROR, error);
                throw new SdkException(operationResult);
            }
        } catch (Exception ex) {
            OperationResult operationResult = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(operationResult);
        }

        return sdkFile;
    }

    /**
     * Maps the eight named availability values one to one; any other value becomes
     * FileState.unknown.
     */
    private FileState toFileStatus(CardAvailability state) {
        switch (state) {
            case AVAILABLE:
                return FileState.available;

            case REQUEST_ADD:
                return FileState.request_add;

            case DEPLOY_IN_PROGRESS:
                return FileState.deploy_in_progress;

            case DEPLOYED:
                return FileState.deployed;

            case REJECTED:
                return FileState.rejected;

            case REQUEST_REMOVE:
                return FileState.request_remove;

            case REMOVE_IN_PROGRESS:
                return FileState.remove_in_progress;

            case REMOVED:
                return FileState.removed;

            default:
                return FileState.unknown;
        }
    }

    /**
     * Only FCM is accepted; any other provider raises WRONG_PARAMETER, which callers either wrap
     * or pass to cancelRegistration.
     */
    private DeviceProfile toPushType(PushProvider provider) throws DetailedSdkException {
        switch (provider) {
            case FCM:
                return DeviceProfile.FCM;
            default:
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unknown Push Type");
                throw new DetailedSdkException(error, "Unknown Push Type");
        }
    }

    /**
     * MOBILE_APP_DEFAULT maps to GLOBAL_DEFAULT and LC_PROJECT_DEFAULT to PROJECT_DEFAULT;
     * anything else raises WRONG_PARAMETER.
     */
    private FileMode toFileDefault(DefaultType mode) throws DetailedSdkException {
        switch (mode) {
            case MOBILE_APP_DEFAULT:
                return FileMode.GLOBAL_DEFAULT;
            case LC_PROJECT_DEFAULT:
                return FileMode.PROJECT_DEFAULT;
            default:
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unknown File Default mode");
                throw new DetailedSdkException(error, "Unknown File Default mode");
        }
    }

    /**
     * Accepts 0 to 200 bytes inclusive, so 200 passes and 201 fails. sendLcMessage uses the same
     * limit.
     */
    private boolean isValidPassword(byte[] password) {
        if (password == null) {
            return false;
        }
        return password.length <= 200;
    }

    /**
     * Accepts up to 32768 bytes inclusive, so 32768 passes and 32769 fails. An empty array is
     * valid.
     */
    private boolean isValidMessage(byte[] message) {
        if (message == null) {
            return false;
        }
        return message.length <= 32768;
    }

    /**
     * The limit counts UTF-8 bytes, not characters. For example, 2049 copies of 'é' encode to 4098
     * bytes and are rejected even though length() is 2049. Null is rejected before encoding, and
     * an empty token passes.
     */
    private void checkPushToken(String token) throws DetailedSdkException {
        int byteLength;
        if (token == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "push token is null");
            throw new DetailedSdkException(error, "push token is null");
        }

        try {
            byteLength = token.getBytes("UTF-8").length;

            if (byteLength > 4096) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Push token must not be greater than 4096 bytes");
                throw new DetailedSdkException(error, "Push token must not be greater than 4096 bytes");
            }
        } catch (DetailedSdkException ex) {
            // Rethrown unchanged so the specific size error isn't replaced by the generic error in
            // the next catch.
            throw ex;
        } catch (Exception ex) {
            // Any other failure in the encoding step is reported as GENERAL_ERROR with no detail.
            SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new DetailedSdkException(error, "Error");
        }

    }

    /**
     * Precondition for most operations. getSdkVersion, isStarted, start and the listener
     * add/remove methods skip it. connectReader runs it only after mapping the reader report.
     */
    private void checkStarted() throws DetailedSdkException {
        if (!engine.isInitialized()) {
            SdkError error = ErrorFactory.createError(ErrorCode.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
            throw new DetailedSdkException(error, "SDK is not started. Call start(...) at least once.");
        }
    }

    /**
     * Used by operations that need a registered device: RF activation, push-token update,
     * synchronize, backend messages and LC messages. Registration itself and reset need only
     * start.
     */
    private void checkRegistered() throws DetailedSdkException {
        SdkError error = ErrorFactory.createError(ErrorCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        if (!engine.isRegistered()) {
            throw new DetailedSdkException(error, "SDK is not registered.");
        }
    }

    /**
     * Only null is rejected. The same check serves every listener type the add methods pass in.
     */
    private void checkListener(AdvertiseListener listener) throws DetailedSdkException {
        if (listener == null) {
            SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Listener is not valid");
            throw new DetailedSdkException(error, "Listener is not valid");
        }
    }

    //// rf

    private void prepareRf() throws DetailedSdkException {
        // called for its side effect; the result is not used
        engine.getSupportedInterfaces();
    }

    /**
     * Maps the three public interface types to engine ids, with NFC_HCE becoming HCE. Any other
     * type raises WRONG_PARAMETER.
     */
    private InterfaceId toRfInterface(InterfaceType interfaceType) throws DetailedSdkException {
        switch (interfaceType) {
            case BLE_CENTRAL:
                return InterfaceId.BLE_CENTRAL;

            case BLE_PERIPHERAL:
                return InterfaceId.BLE_PERIPHERAL;

            case NFC_HCE:
                return InterfaceId.HCE;

            default: {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "RF interface not supported");
                throw new DetailedSdkException(error, "RF interface not supported");
            }
        }
    }

    /**
     * Raises INTERFACE_NOT_ACTIVE. It is used before deactivating an interface and before
     * connecting a reader.
     */
    private void checkRfInterfaceActive(InterfaceId interfaceId) throws DetailedSdkException {
        SdkError error = ErrorFactory.createError(ErrorCode.INTERFACE_NOT_ACTIVE, "RF Interface not active");
        if (!engine.isInterfaceActivated(interfaceId)) {
            throw new DetailedSdkException(error, "Rf Interface " + interfaceId + "not active");
        }
    }

    /**
     * Calls prepareRf before asking isInterfaceEnabled, in the same order isRfInterfaceHwEnabled
     * uses. Raises INTERFACE_NOT_HW_ENABLED when the hardware is off.
     */
    private void checkRfHwEnabled(InterfaceId interfaceId) throws DetailedSdkException {
        prepareRf();
        SdkError error = ErrorFactory.createError(ErrorCode.INTERFACE_NOT_HW_ENABLED, "RF Interface not hardware enabled");
        if (!engine.isInterfaceEnabled(interfaceId)) {
            throw new DetailedSdkException(error, "Rf Interface " + interfaceId + "not active");
        }
    }

    //// SdkApi implementation

    @Override
    public boolean isRfInterfaceHwEnabled(InterfaceType interfaceType) throws SdkException {
        // Unlike checkRfHwEnabled, this returns false rather than throwing when the hardware is
        // off. Only an unstarted SDK or an unmapped type throws.
        try {
            beforeCall();
            checkStarted();
            InterfaceId interfaceId = toRfInterface(interfaceType);
            prepareRf();
            return engine.isInterfaceEnabled(interfaceId);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public boolean isRfInterfaceActive(InterfaceType interfaceType) throws SdkException {
        // Reports the activation state without checking hardware or registration.
        try {
            beforeCall();
            checkStarted();
            InterfaceId interfaceId = toRfInterface(interfaceType);
            return engine.isInterfaceActivated(interfaceId);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public boolean isRfInterfaceSupported(InterfaceType interfaceType) throws SdkException {
        try {
            beforeCall();
            checkStarted();

            InterfaceId interfaceId = toRfInterface(interfaceType);
            // The hardware must be enabled first. With the radio off, this method throws
            // INTERFACE_NOT_HW_ENABLED instead of returning a support flag.
            checkRfHwEnabled(interfaceId);

            SupportedInterfaces interfaces = engine.getSupportedInterfaces();

            switch (interfaceType) {
                case BLE_CENTRAL:
                    return interfaces.isBleCentralSupported();

                case BLE_PERIPHERAL:
                    return interfaces.isBlePeripheralSupported();

                case NFC_HCE:
                    return interfaces.isHceSupported();

                default: {
                    return false;
                }
            }

        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setRfInterfaceActive(InterfaceType interfaceType, boolean activate) throws SdkException {

        // rfLock is held across validation and the engine call, so two threads can't switch
        // interfaces or Neon files at the same time.
        synchronized (rfLock) {
            try {
                beforeCall();
                checkStarted();
                checkRegistered();
                InterfaceId interfaceId = toRfInterface(interfaceType);
                checkRfHwEnabled(interfaceId);

                // Activation needs no check of the current state, but deactivation requires the
                // interface to be active, else INTERFACE_NOT_ACTIVE.
                if (activate) {
                    engine.activateInterface(interfaceId);
                } else {
                    checkRfInterfaceActive(interfaceId);
                    engine.deactivateInterface(interfaceId);
                }

            } catch (DetailedSdkException ex) {
                // Errors here carry SET_RF_INTERFACE_ACTIVE_FAILED rather than GENERAL_ERROR.
                OperationResult op = StatusMapper.fromThrowable(ResultCode.SET_RF_INTERFACE_ACTIVE_FAILED, ex);
                throw new SdkException(op);
            } finally {
                afterCall();
            }
        }

    }

    //// SdkApi implementation - system

    @Override
    public void registerDeviceWithPush(String recipient, AlertType type, String pushToken, PushProvider pushProvider) {
        // This method throws nothing for SDK errors; failures go to cancelRegistration. Alert types
        // other than EMAIL and SMS are registered with NONE.
        try {
            beforeCall();
            checkStarted();

            RegistrationCallback cb;
            switch (type) {
                case EMAIL:
                    cb = RegistrationCallback.EMAIL;
                    break;
                case SMS:
                    cb = RegistrationCallback.SMS;
                    break;
                default:
                    cb = RegistrationCallback.NONE;
                    break;
            }

            // The token is checked after the alert mapping. A null or oversized token reaches
            // cancelRegistration through the outer catch.
            checkPushToken(pushToken);
            DeviceProfile pushType;
            // An unknown provider goes to cancelRegistration and the method returns before
            // startRegistration; the outer catch would have the same effect.
            try {
                pushType = toPushType(pushProvider);
            } catch (DetailedSdkException ex) {
                engine.cancelRegistration(ex.getError());
                return;
            }

            // recipient is passed on without any check here.
            engine.startRegistration(recipient, pushToken, pushType, cb);
        } catch (DetailedSdkException ex) {
            engine.cancelRegistration(ex.getError());
        } finally {
            afterCall();
        }
    }


    @Override
    public void registerDevice(String recipient, AlertType type) {
        // Same flow as registerDeviceWithPush without a token. The engine gets a null token and
        // DeviceProfile.UNKNOWN, and a not-started error goes to cancelRegistration instead of
        // being thrown.
        try {
            beforeCall();
            checkStarted();

            RegistrationCallback cb;

            switch (type) {
                case EMAIL:
                    cb = RegistrationCallback.EMAIL;
                    break;
                case SMS:
                    cb = RegistrationCallback.SMS;
                    break;
                default:
                    cb = RegistrationCallback.NONE;
                    break;
            }

            DeviceProfile pushType = DeviceProfile.UNKNOWN;
            engine.startRegistration(recipient, null, pushType, cb);
        } catch (DetailedSdkException ex) {
            engine.cancelRegistration(ex.getError());
        } finally {
            afterCall();
        }
    }


    @Override
    public ProtectionLevel getProtectionLevel() throws SdkException {

        try {
            beforeCall();
            checkStarted();
            // Each engine category maps to the public level of the same name; an unmapped value
            // ends as an SdkException with GENERAL_ERROR.
            SecurityCategory level = engine.getSecurityCategory();

            switch (level) {
                case SW_PROTECTION:
                    return ProtectionLevel.SW_PROTECTION;

                case NO_PROTECTION:
                    return ProtectionLevel.NO_PROTECTION;

                case NONE:
                    return ProtectionLevel.NONE;

                case OS_PROTECTION:
                    return ProtectionLevel.OS_PROTECTION;

                case HW_PROTECTION:
                    return ProtectionLevel.HW_PROTECTION;

                default: {
                    SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                    throw new DetailedSdkException(error, "Error getting security category");
                }
            }
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }

    }

    ///SdkApi implementation - Push

    @Override
    public void registerPushToken(String pushToken, PushProvider pushProvider) throws SdkException {
        // Requires a registered device, unlike registerDeviceWithPush, which needs only start. The
        // token is checked, then the provider, before updateDevice runs.
        try {
            beforeCall();
            checkStarted();
            checkRegistered();

            checkPushToken(pushToken);

            DeviceProfile pushType = toPushType(pushProvider);

            engine.updateDevice(pushToken, pushType);

        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void confirmRegistration(String confirmationCode) {
        try {
            beforeCall();
            checkStarted();

            // The code is passed on without checkPushToken and without a registration check;
            // errors go to notifyConfirmationResult.
            engine.confirmRegistration(confirmationCode);
        } catch (DetailedSdkException ex) {
            engine.notifyConfirmationResult(ex.getError());
        } finally {
            afterCall();
        }
    }


    ///SdkApi implementation - synchronization

    @Override
    public void synchronize() {
        // Not-started and not-registered errors go to engine.handleError, so callers see no
        // exception for them.
        try {
            beforeCall();
            checkStarted();
            checkRegistered();
            engine.startSync();
        } catch (DetailedSdkException ex) {
            engine.handleError(ex.getError());
        } finally {
            afterCall();
        }
    }

    @Override
    public void reset() {
        // Needs only start, not registration. A not-started error goes to onUnregisterResult
        // instead of being thrown.
        try {
            beforeCall();
            checkStarted();
            engine.unregister();
        } catch (DetailedSdkException ex) {
            engine.onUnregisterResult(ex.getError());
        } finally {
            afterCall();
        }
    }

    //// SdkApi implementation - Sending Messages

    @Override
    public void sendMessageToBackend(byte[] msg) throws SdkException {

        try {
            beforeCall();
            checkStarted();
            checkRegistered();

            // Null is caught here with its own message, so isValidMessage's null branch is never
            // reached from this method.
            if (msg == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.LC_MESSAGE_TO_BACKEND_FAILED, error);
                throw new SdkException(operationResult);
            }

            // Cloning the array means the size check and the stored bytes use a copy; later
            // changes the caller makes to msg don't reach the engine.
            byte[] message = msg.clone();

            if (!isValidMessage(message)) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.LC_MESSAGE_TO_BACKEND_FAILED, error);
                throw new SdkException(operationResult);
            }

            // Stored with type LCMOB and a null third argument.
            engine.storeLcMessage(message, LcMessageType.LCMOB, null);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.LC_MESSAGE_TO_BACKEND_FAILED, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    ///SdkApi implementation - file handling

    @Override
    public boolean isFileDefault(Card card, DefaultType defaultMode) throws SdkException {
        try {
            beforeCall();
            checkStarted();

            boolean status;
            FileMode fileMode;
            // The mode is converted before the card, so a bad mode is reported even when the card
            // is also invalid.
            fileMode = toFileDefault(defaultMode);

            // toFile failures arrive already wrapped as SdkException with GENERAL_ERROR.
            SdkFile sdkFile = toFile(card);
            status = engine.isFileDefaultMode(sdkFile, fileMode);

            return status;
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setFileDefault(Card card, DefaultType defaultMode, boolean activate) throws SdkException {
        try {
            beforeCall();
            checkStarted();

            FileMode fileMode;
            fileMode = toFileDefault(defaultMode);

            SdkFile sdkFile = toFile(card);
            // Needs only start; the activate flag is passed through unchanged.
            engine.setDefaultMode(sdkFile, fileMode, activate);

        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setEventListener(EventInfo info) throws SdkException {
        try {
            beforeCall();
            // Listeners can be added before start, because no started check runs here.
            checkListener(info);
            engine.addEventInfoListener(info);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void removeFileListener(FileListener listener) {
        try {
            beforeCall();
            // A null listener is ignored silently, whereas addFileListener rejects it.
            if (listener == null) return;
            engine.removeFileListener(listener);
        } finally {
            afterCall();
        }
    }

    @Override
    public void addFileListener(FileListener listener) throws SdkException {
        try {
            beforeCall();
            // Rejects only null before handing the listener to the engine.
            checkListener(listener);
            engine.addFileListener(listener);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void disableFile(Card card) {
        // A toFile failure is reduced to a default GENERAL_ERROR sent to notifyRemoveFileResult,
        // so the original detail is dropped. A not-started error keeps its detail through the
        // outer catch.
        try {
            beforeCall();
            checkStarted();
            SdkFile sdkFile;

            try {
                sdkFile = toFile(card);
            } catch (SdkException ex) {
                SdkError error = ErrorFactory.createDefaultError(ErrorCode.GENERAL_ERROR);
                engine.notifyRemoveFileResult(error);
                return;
            }

            engine.requestRemoveFile(sdkFile);
        } catch (DetailedSdkException ex) {
            engine.notifyRemoveFileResult(ex.getError());
        } finally {
            afterCall();
        }
    }

    @Override
    public void enableFile(Card card) {
        // Mirrors disableFile: a card failure sends a default GENERAL_ERROR to
        // notifyAddFileResult, and a not-started error keeps its detail.
        try {
            beforeCall();
            checkStarted();
            SdkFile sdkFile;

            try {
                sdkFile = toFile(card);
            } catch (SdkException ex) {
                SdkError error = ErrorFactory.createDefaultError(ErrorCode.GENERAL_ERROR);
                engine.notifyAddFileResult(error);
                return;
            }

            engine.requestAddFile(sdkFile);
        } catch (DetailedSdkException ex) {
            engine.notifyAddFileResult(ex.getError());
        } finally {
            afterCall();
        }
    }

    @Override
    public boolean isRegistered() throws SdkException {
        try {
            beforeCall();
            checkStarted();
            // Before start this throws NOT_STARTED rather than returning false.
            boolean registered = engine.isRegistered();
            return registered;
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setProjectAddressing(boolean enabled) throws SdkException {
        try {
            beforeCall();
            checkStarted();
            // Needs only start; the flag goes to the engine unchanged.
            engine.setProjectAddressing(enabled);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public List getAllFiles() throws SdkException {
        try {
            beforeCall();
            checkStarted();
            return engine.getFilesFromStore();
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public List getFiles(CardAvailability state) throws SdkException {


        try {
            beforeCall();

            checkStarted();
            // Unmapped availability values query the engine with FileState.unknown.
            FileState fileState = toFileStatus(state);
            return engine.getFilesByState(fileState);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }

    }

    @Override
    public void removeStatusListener(ListenerInfo listener) {
        try {
            beforeCall();
            // As with file listeners, a null status listener is ignored rather than rejected.
            if (listener == null) return;
            engine.removeListenerInfo(listener);
        } finally {
            afterCall();
        }
    }

    @Override
    public void addStatusListener(ListenerInfo listener) throws SdkException {
        try {
            beforeCall();
            // Rejects only null; like the other add methods, it doesn't require start.
            checkListener(listener);
            engine.addListenerInfo(listener);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setNeonFileActive(Card file, boolean activate) throws SdkException {
        // Shares rfLock with setRfInterfaceActive.
        synchronized (rfLock) {
            try {
                beforeCall();
                checkStarted();
                // A toFile failure ends the call before the engine or the card is touched.
                SdkFile sdkFile = toFile(file);
                if (activate) {
                    engine.activateFile(sdkFile);
                } else {
                    // After the engine call returns, the card's own active flag is set through a
                    // cast to NeonFile, so the card passed in must be a NeonFile.
                    engine.deactivateFile(sdkFile, false);
                }
                ((NeonFile) file).setActive(activate);
            } catch (DetailedSdkException ex) {
                OperationResult op = StatusMapper.fromThrowable(ResultCode.SET_NEON_FILE_ACTIVE_FAILED, ex);
                throw new SdkException(op);
            } finally {
                afterCall();
            }

        }
    }

    @Override
    public void handlePushMessage(Object extras) throws SdkException {
        try {
            beforeCall();
            checkStarted();

            // A null payload is ignored, but only after the started check has passed.
            if (extras == null) return;

            String collapseKey;

            try {
                // getCollapseKey is looked up on RemoteMessage and invoked reflectively on extras.
                // If extras isn't a RemoteMessage, or the lookup or call fails, the message is
                // dropped without an error.
                Method method = RemoteMessage.class.getDeclaredMethod("getCollapseKey");
                collapseKey = (String) method.invoke(extras);
            } catch (Exception ex) {
                return;
            }

            // A message without a collapse key is ignored.
            if (collapseKey == null) {
                return;
            }

            // Only the "synchDevice" collapse key triggers work; every other key is ignored.
            // synchronize() reports its own failures through handleError instead of
            // throwing here.
            switch (collapseKey) {
                case "synchDevice":
                    synchronize();
                    break;
                default:
                    return;
            }
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void connectReader(ReaderFrame report, int timeout) {
        // Declared outside the try so the catch can tell whether the report was mapped before the
        // failure.
        ReaderInfo interfaceReport = null;
        try {
            beforeCall();
            // The report is mapped before checkStarted, so an invalid report is reported even when
            // the SDK isn't started.
            interfaceReport = toReport(report);
            checkStarted();
            // A reader connection always uses BLE central, which must be both hardware-enabled and
            // active.
            InterfaceId interfaceId = InterfaceId.BLE_CENTRAL;
            checkRfHwEnabled(interfaceId);
            checkRfInterfaceActive(interfaceId);
            engine.connectReader(interfaceReport, timeout);
        } catch (DetailedSdkException e) {
            // When the report was mapped, the error carries that reader's UUID; otherwise the
            // fixed UUID literal is sent. Errors go to notifyConnectError and are not thrown.
            UUID uuid = interfaceReport == null ? UUID.fromString("00000000-0000-0000-0000-000000000000") : interfaceReport.getUuid();
            engine.notifyConnectError(e.getError(), uuid, InterfaceId.BLE_CENTRAL);
        } finally {
            afterCall();
        }
    }

    @Override
    public void sendPassword(byte[] msg, InterfaceType interfaceType) throws SdkException {
        try {
            beforeCall();
            checkStarted();

            // Null gets its own message before the length check.
            if (msg == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "password must not be null");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.PASSWORD_SEND_FAILED, error);
                throw new SdkException(operationResult);
            }

            // The clone is checked and sent, so later changes to the caller's array don't reach
            // the engine.
            byte[] message = msg.clone();

            if (!isValidPassword(message)) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "password can not be longer than 200 bytes");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.PASSWORD_SEND_FAILED, error);
                throw new SdkException(operationResult);
            }

            // The interface is mapped after the size check; an unmapped type fails with
            // PASSWORD_SEND_FAILED. No hardware or activation check runs.
            InterfaceId mode = toRfInterface(interfaceType);

            engine.sendPassword(message, mode);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.PASSWORD_SEND_FAILED, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public boolean isStarted() throws SdkException {
        try {
            beforeCall();
            // Works before start, and any exception from the engine becomes GENERAL_ERROR.
            return engine.isInitialized();
        } catch (Exception ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void sendLcMessage(byte[] message, FileKeyMode fileKeyMode, InterfaceType interfaceType) throws SdkException {
        try {
            beforeCall();
            checkStarted();
            checkRegistered();
            MessageCallback callback;
            // The mode is checked before the message, so a null message with an unsupported mode
            // reports the mode error.
            switch (fileKeyMode) {
                case PLAIN:
                    callback = MessageCallback.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    callback = MessageCallback.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default:
                    SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message mode is not supported");
                    OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.LC_MESSAGE_SEND_FAILED, error);
                    throw new SdkException(operationResult);
            }

            if (message == null) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.LC_MESSAGE_SEND_FAILED, error);
                throw new SdkException(operationResult);
            }

            byte[] messageCopy = message.clone();
            // LC messages use the 200-byte limit from isValidPassword. For example, 201 bytes fail
            // with LC_MESSAGE_SEND_FAILED, though sendMessageToBackend accepts up to 32768.
            if (!isValidPassword(messageCopy)) {
                SdkError error = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                OperationResult operationResult = StatusMapper.fromSdkStatus(ResultCode.LC_MESSAGE_SEND_FAILED, error);
                throw new SdkException(operationResult);
            }
            // The interface is mapped last; an unmapped type fails with LC_MESSAGE_SEND_FAILED.
            InterfaceId interfaceId = toRfInterface(interfaceType);

            engine.sendMessage(messageCopy, callback, interfaceId);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.LC_MESSAGE_SEND_FAILED, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void start(long mobileAppId, String userName, String secret, String baseUrl) throws SdkException {
        try {
            beforeCall();
            // The only call that initializes the engine, and the one checkStarted's message names.
            // A NullPointerException from initialization is also wrapped as GENERAL_ERROR.
            engine.initialize(mobileAppId, userName, secret, baseUrl);
        } catch (NullPointerException | DetailedSdkException e) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setScanListener(ScanListener reportListener) throws SdkException {
        try {
            beforeCall();
            // Rejects only null; the engine adds the scan listener without a started check.
            checkListener(reportListener);
            engine.addScanListener(reportListener);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }

    @Override
    public void setConnectListener(ConnectListener reportListener) throws SdkException {
        try {
            beforeCall();
            // Same rule as setScanListener, for connect listeners.
            checkListener(reportListener);
            engine.addConnectListener(reportListener);
        } catch (DetailedSdkException ex) {
            OperationResult op = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, ex);
            throw new SdkException(op);
        } finally {
            afterCall();
        }
    }
}
