/*
 * Implements BackendHandler by forwarding each call to one SdkBackend and routing its callbacks to
 * the SdkApi listener. Settings are stored under the object's lock and push a fresh configuration
 * as soon as both base URL and SDK version are known. Every request after registration identifies
 * the device by listener.getDeviceId(). Two fields carry state between a request and its
 * callbacks: unregistering decides where a registration error goes, and fileUpdateError collects
 * the first per-file failure of the current sync. The SecureStore is shared with SdkBackend, so
 * dropping the sync token here changes what the next file sync asks for.
 */
package app.backendclient;

import android.os.Build;

import java.security.cert.Certificate;
import java.util.List;

import org.json.JSONArray;

import app.backend.BackendHandler;
import app.backend.FileLocation;
import app.backend.FileUpdate;
import app.backend.RegistrationCallback;

import app.buffer.BackendException;

import app.core.FileName;
import app.core.SdkError;
import app.core.SdkException;
import app.core.SupportedInterfaces;

import app.model.DeviceProfile;
import app.model.OsType;

import app.sdk.DetailedSdkException;
import app.sdk.SdkApi;

import app.types.DeviceInfos;

import backend.SdkBackend;

import initialization.InitializationException;

import listeners.FileListener;
import listeners.LcMessagesListener;
import listeners.NeonFilesListener;
import listeners.OperationListener;
import listeners.RegistrationListener;
import listeners.UpdateListener;

import requests.NeonFileSync;

import security.CryptoProvider;
import security.KeyStore;
import security.SecureStore;

/**
 * BackendHandler over SdkBackend. The connection settings configure SdkBackend as they arrive;
 * each answer of the backend is handed to the engine set with setListener. The device id the
 * backend handed out at registration is the mobileAppInstanceId of every later request.
 * A sync is two steps: the files, then the LC messages. Each of SdkBackend's listeners is an
 * inner class below.
 */
public class BackendClient implements BackendHandler {

    /** How long the backend keeps a registration waiting for its confirmation code. */
    private static final long REGISTRATION_EXPIRATION_MS = 24L * 60 * 60 * 1000;

    /**
     * The same instance is handed to SdkBackend below, which is why removing SYNC_TOKEN from it
     * takes effect there.
     */
    private final SecureStore secureStore = new SecureStore();
    private final SdkBackend backend;
    /**
     * Must be set before any request or callback, because all of them dereference it without a
     * null check.
     */
    private SdkApi listener;
    private String sdkVersion;
    private String baseUrl;
    private String userName;
    private String password;
    /**
     * Defaults keep certificate checking on and pin to no certificates until setCertificates is
     * called.
     */
    private boolean checkCertificates = true;
    private Certificate[] certificates = new Certificate[0];
    /** Tells which request a RegistrationListener.onError(SdkError) answers: unregister or register. */
    private volatile boolean unregistering;
    /** The first failure while files of the running sync were handled. */
    private SdkError fileUpdateError;

    public BackendClient() {
        // The inner listeners are created here and read this object's listener and flag fields
        // when SdkBackend calls them.
        backend = new SdkBackend(new Registration(), new Files(), new LcMessages(), new FileRequests(), new DeviceInfo(),
                new Operations(), new KeyStore(), secureStore, new CryptoProvider());
    }

    /**
     * Runs once the base URL is known and again on every later setting, so SdkBackend always
     * holds the latest ones. A self-signed certificate is trusted only when certificates are not
     * checked; given certificates pin the connection.
     */
    private void configure() throws BackendException {
        // Until both values are set, each setter only stores its value. For example, calling
        // setUserName before setBaseUrl configures nothing.
        if (baseUrl == null || sdkVersion == null) {
            return;
        }
        try {
            // Passes every current setting each time, so the last setter called decides nothing by
            // itself. The check flag is inverted into the allow-self-signed argument.
            backend.initialize(baseUrl, userName, password, !checkCertificates, certificates, sdkVersion);
        } catch (InitializationException e) {
            // The initialization failure's error is carried over unchanged into BackendException.
            throw new BackendException(e.getError());
        }
    }

    @Override
    public synchronized void setListener(SdkApi listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSdkVersion(String sdkVersion) throws BackendException {
        this.sdkVersion = sdkVersion;
        configure();
    }

    @Override
    public synchronized void setBaseUrl(String baseUrl) throws BackendException {
        this.baseUrl = baseUrl;
        configure();
    }

    @Override
    public synchronized void setCertificates(boolean checkCertificates, Certificate[] certificates) throws BackendException {
        this.checkCertificates = checkCertificates;
        this.certificates = certificates;
        configure();
    }

    @Override
    public synchronized void setUserName(String userName) throws BackendException {
        this.userName = userName;
        configure();
    }

    @Override
    public synchronized void setPassword(String password) throws BackendException {
        this.password = password;
        configure();
    }

    /**
     * The recipient is the public registration id the backend sends the confirmation code to; the
     * push token goes as the device's uuid.
     */
    @Override
    public void register(long mobileAppId, String pushToken, DeviceProfile profile, String recipient, SupportedInterfaces supportedInterfaces, RegistrationCallback callback) throws BackendException {
        // Cleared so that a later RegistrationListener.onError(SdkError) is reported as a
        // confirmation result.
        unregistering = false;
        // The app id is sent as a decimal string, so 1234 becomes "1234". The OS version and model
        // come from android.os.Build.
        backend.startRegistration(REGISTRATION_EXPIRATION_MS, String.valueOf(mobileAppId), profile, recipient,
                supportedInterfaces, callback, sdkVersion, OsType.ANDROID, Build.VERSION.RELEASE, Build.MODEL,
                pushToken, listener.getDeviceSecurityCategory());
    }

    @Override
    public void confirmRegistration(String confirmationCode) throws BackendException {
        unregistering = false;
        try {
            // The token comes from the listener, which received it earlier through
            // setPendingRegistration in onRegistrationInitiated.
            backend.register(listener.getPendingToken(), confirmationCode);
        } catch (DetailedSdkException e) {
            throw new BackendException(e.getError());
        }
    }

    @Override
    public void unregister() throws BackendException {
        // Set before the request, so a failure reported through onError(SdkError) reaches
        // onUnregisterResult.
        unregistering = true;
        backend.unregister(listener.getDeviceId());
    }

    /**
     * A full sync sends no sync token, so the backend answers with every file.
     */
    @Override
    public void startSync(boolean fullSync) throws BackendException {
        if (fullSync) {
            // Removing the stored token from the shared store makes SdkBackend send no token.
            secureStore.remove(NeonFileSync.SYNC_TOKEN);
        }
        // Cleared so that a failure left over from an earlier sync cannot become this sync's
        // result.
        fileUpdateError = null;
        backend.synchronizeNeonFiles(listener.getDeviceId(), true);
    }

    @Override
    public void continueSync() throws BackendException {
        // The result of this step arrives in LcMessages, not in Files.
        backend.synchronizeLcMessages(listener.getDeviceId());
    }

    @Override
    public void requestFileRemoval(FileName fileName) throws BackendException {
        backend.removeFile(listener.getDeviceId(), fileName);
    }

    @Override
    public void requestFile(FileLocation fileLocation) throws BackendException {
        // null ids asks for the file without an id list, while requestFileForIds passes its list
        // through.
        backend.addFile(listener.getDeviceId(), fileLocation, null);
    }

    @Override
    public void requestFileForIds(FileLocation fileLocation, List ids) throws BackendException {
        backend.addFile(listener.getDeviceId(), fileLocation, ids);
    }

    /**
     * The device name is the public registration id and the push token the uuid, as at
     * registration.
     */
    @Override
    public void sendDeviceInfos(DeviceInfos infos) throws BackendException {
        // Everything comes from infos except the SDK version, which is taken from setSdkVersion. A
        // null sdkVersion is sent as it is.
        backend.updateDeviceInfo(listener.getDeviceId(), infos.getSupportedInterfaces(), infos.getName(), infos.getProfile(),
                sdkVersion, infos.getOsVersion(), infos.getModel(), infos.getPushToken(), infos.getOsType(), infos.getSecurityCategory());
    }

    /** initiateRegistration, register and unregister. */
    private final class Registration implements RegistrationListener {

        /** A new registration starts its files with a full sync. */
        @Override
        public void prepare() {
            // Dropping the token on every registration means the first sync afterwards returns
            // every file.
            secureStore.remove(NeonFileSync.SYNC_TOKEN);
        }

        @Override
        public void setRegistered(boolean registered) {
        }

        @Override
        public void onError(SdkError error, boolean registered) {
            // The registered flag is ignored; every such error cancels the registration.
            listener.cancelRegistration(error);
        }

        @Override
        public void onError(SdkError error) {
            // The flag was set by whichever of register, confirmRegistration or unregister ran
            // last.
            if (unregistering) {
                listener.onUnregisterResult(error);
            } else {
                listener.notifyConfirmationResult(error);
            }
        }

        @Override
        public void onRegistrationInitiated(SdkError status, String pendingToken) {
            listener.setPendingRegistration(status, pendingToken);
        }

        @Override
        public void onRegistered(SdkError status, String deviceName) {
            try {
                listener.finishRegistration(status, deviceName);
            } catch (DetailedSdkException e) {
                // finishRegistration has told the listeners
            }
        }

        @Override
        public void onUnregistered(SdkError status) {
            listener.onUnregisterResult(status);
        }
    }

    /** The first step of a sync: the files. A success continues with the LC messages. */
    private final class Files implements NeonFilesListener {

        @Override
        public void onFileUpdate(FileUpdate update) {
            try {
                // A failed file does not stop the sync. Only the first failure is kept, so
                // failures A then B report A.
                listener.handleFileUpdate(update);
            } catch (DetailedSdkException e) {
                if (fileUpdateError == null) {
                    fileUpdateError = e.getError();
                }
            }
        }

        @Override
        public void onSyncFinished(SdkError status) {
            // A stored file failure replaces the backend's status, even an OK one.
            listener.onFileSyncResult(fileUpdateError != null ? fileUpdateError : status);
        }

        @Override
        public void onError(SdkError error) {
            listener.onFileSyncResult(error);
        }
    }

    /**
     * The second step of a sync: the stored LC messages are marked pending up to the upload
     * budget, sent, and removed once the backend has them.
     */
    private final class LcMessages implements LcMessagesListener {

        @Override
        public JSONArray getPendingMessages() throws SdkException {
            try {
                // Marking comes before fetching, so the fetch returns the messages that were just
                // marked.
                listener.markAllLcMessagesPending();
                return listener.fetchPendingLcMessages();
            } catch (DetailedSdkException e) {
                // The engine exception is converted to the SdkException that the listener
                // interface throws.
                throw new SdkException(e.getError());
            }
        }

        @Override
        public void onMessagesSynchronized(SdkError status, int count) {
            try {
                // If clearing fails, its error replaces the backend's status. count is not used.
                listener.clearPendingLcMessages();
            } catch (DetailedSdkException e) {
                status = e.getError();
            }
            // finishSync is always called once, with either outcome.
            listener.finishSync(status);
        }

        @Override
        public void onError(SdkError error) {
            listener.finishSync(error);
        }
    }

    /** requestAddFile and requestRemoveFile. */
    private final class FileRequests implements FileListener {

        @Override
        public void onFileAdded(SdkError status) {
            listener.notifyAddFileResult(status);
        }

        @Override
        public void onAddFileError(SdkError error) {
            // Both the add success path and the add error path report through notifyAddFileResult.
            listener.notifyAddFileResult(error);
        }

        @Override
        public void onFileRemoved(SdkError status) {
            listener.notifyRemoveFileResult(status);
        }

        @Override
        public void onError(SdkError error) {
            // The generic onError is reported as a removal result.
            listener.notifyRemoveFileResult(error);
        }
    }

    /** updateDeviceInfo. */
    private final class DeviceInfo implements UpdateListener {

        @Override
        public void onDeviceInfoUpdated(SdkError status) {
            listener.syncDeviceInfo(status);
        }

        @Override
        public void onError(SdkError error) {
            listener.syncDeviceInfo(error);
        }
    }

    /** lastOperationResult: nothing in the engine reports operation results. */
    private static final class Operations implements OperationListener {

        @Override
        public void onOperationReported(SdkError status) {
        }

        @Override
        public void onError(SdkError error) {
        }
    }
}
