/*
 * Sends SDK requests to an HTTPS backend and reports failures to listeners. The constructor starts
 * a background handler thread and stores the listeners and security helpers. initialize must run
 * next: it builds the Client from a normalized base URL plus "v5/sdk" and creates one request
 * helper per operation. Each public operation checks that initialization happened, validates its
 * arguments, has its helper build a JSON request, and passes it to client.send along with an
 * operation name and that same helper as the response handler. Exceptions from any of these steps
 * are turned into an SdkError with BACKEND_ERROR status and passed to the matching listener
 * instead of being thrown.
 */
package backend;

import android.os.Handler;
import android.os.HandlerThread;

import initialization.InitializationException;

import app.backend.BackendError;
import app.backend.FileLocation;
import app.model.OsType;
import app.model.DeviceProfile;
import app.backend.RegistrationCallback;

import security.CryptoProvider;
import security.KeyStore;
import security.SecureStore;

import app.core.SdkException;

import requests.BackendHelper;
import requests.DeviceInfoSync;
import requests.LcMessageSync;
import requests.DeviceRegistrar;
import requests.FileAdder;
import requests.FileRemover;
import requests.LastOperationReporter;
import requests.DeviceUnregistrar;
import requests.NeonFileSync;

import core.Client;
import app.sdk.ErrorFactory;

import app.sdk.Base64Exception;
import app.core.FileName;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import listeners.FileListener;
import listeners.LcMessagesListener;
import listeners.NeonFilesListener;
import listeners.OperationListener;
import listeners.RegistrationListener;
import listeners.UpdateListener;

import java.security.cert.Certificate;
import java.util.List;

import org.json.JSONObject;

public final class SdkBackend {
    /**
     * Null until initialize succeeds; checkInitialized depends on this to reject earlier calls.
     */
    private Client client;
    /**
     * Helpers created by initialize. Each one builds the JSON for a single operation and also
     * serves as the handler argument in client.send for that operation.
     */
    private LcMessageSync lcMessageSync;
    private DeviceRegistrar deviceRegistrar;
    private DeviceUnregistrar deviceUnregistrar;
    private NeonFileSync neonFileSync;
    private DeviceInfoSync deviceInfoSync;
    private BackendHelper backendHelper;
    private FileAdder fileAdder;
    private FileRemover fileRemover;
    private LastOperationReporter lastOperationReporter;
    /**
     * Error sinks for the public operations. Each listener covers one family of operations, and
     * registrationListener covers startRegistration, register and unregister.
     */
    private final RegistrationListener registrationListener;
    private final LcMessagesListener lcMessagesListener;
    private final UpdateListener updateListener;
    private final FileListener fileListener;
    private final OperationListener operationListener;
    private final NeonFilesListener neonFilesListener;
    /**
     * Only passed on: keyStore and secureStore go to NeonFileSync, and cryptoProvider goes to
     * LcMessageSync, when initialize runs.
     */
    private final KeyStore keyStore;
    private final SecureStore secureStore;
    private final CryptoProvider cryptoProvider;
    /**
     * Runs on the background thread started in the constructor and is given to the Client.
     */
    private final Handler handler;

    /**
     * The URL is trimmed, must start with the https scheme, and ends with exactly one added slash
     * if it lacked one. A value with surrounding spaces and no trailing slash therefore comes back
     * trimmed with a slash appended, and a plain-http value is rejected.
     */
    String normalizeBackendUrl(final String serverUrl) throws SdkException {
        requireNotEmpty(serverUrl, "telmerexServerUrl");
        String trimmedUrl = serverUrl.trim();
        // Checked again after trimming, so a value made only of whitespace is also rejected.
        requireNotEmpty(trimmedUrl, "telmerexServerUrl");
        if (!trimmedUrl.startsWith("https://")) {
            throw ErrorFactory.create(BackendError.INVALID_BACKEND_PARAMETERS, "only https URLs are allowed");
        }
        // The trailing slash makes the "v5/sdk" suffix added in initialize start a new path
        // segment.
        if (!trimmedUrl.endsWith("/")) {
            trimmedUrl += "/";
        }
        return trimmedUrl;
    }

    /**
     * Any public operation called before initialize fails here, and the failure is reported to
     * that operation's listener.
     */
    void checkInitialized() throws SdkException {
        if (this.client == null) {
            throw ErrorFactory.create(BackendError.GENERAL_ERROR, "not initialized");
        }
        if (this.client.getBaseUrl() == null || "/sdk".equals(this.client.getBaseUrl())) {
            throw ErrorFactory.create(BackendError.INVALID_BACKEND_PARAMETERS, "back-end URL must not be empty or null");
        }
    }

    /**
     * The order of steps matters. The call is validated and the request is built before the
     * listener is prepared. setRegistered(true) runs only after send returns without throwing.
     * Every failure, including one from prepare, reaches onError with a false flag.
     */
    public void startRegistration(final long expirationTimeInMS, final String mobileApplicationInstanceId, final DeviceProfile pushNotificationType, final String pushIdentifier, final SupportedInterfaces supportedRfInterfaces, final RegistrationCallback confirmationMethod, final String sdkVersion, final OsType osType, final String osVersion, final String model, final String uuid, final SecurityCategory securityCategory) {
        try {
            checkInitialized();
            validateRegistrationParams(pushNotificationType, pushIdentifier, supportedRfInterfaces, confirmationMethod, sdkVersion, osType, securityCategory);
            JSONObject request = this.backendHelper.buildRequest(expirationTimeInMS, mobileApplicationInstanceId, pushNotificationType, pushIdentifier, supportedRfInterfaces, confirmationMethod, sdkVersion, osType, osVersion, model, uuid, securityCategory);
            try {
                this.registrationListener.prepare();
            } catch (Base64Exception e) {
                // The Base64Exception is rewrapped so its error reaches the shared catch below
                // with the same contents.
                throw new SdkException(e.getError());
            }
            this.client.send("initiateRegistration", request, this.backendHelper);
            this.registrationListener.setRegistered(true);
        } catch (Exception e) {
            SdkError error = ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e);
            // This is the only catch block in this class that checks its listener for null before
            // reporting.
            if (this.registrationListener != null) {
                this.registrationListener.onError(error, false);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, so the error names the first bad
     * argument. The expiration time, instance ID, OS version, model and uuid are not checked here.
     */
    void validateRegistrationParams(final DeviceProfile pushType, final String pushId, final SupportedInterfaces supportedInterfaces, final RegistrationCallback callback, final String sdkVersion, final OsType osType, final SecurityCategory secCat) throws SdkException {
        requireNonNull(pushType, "pushType");
        requireNotEmpty(pushId, "publicRegistrationId");
        requireNonNull(supportedInterfaces, "supportedRfInterfaces");
        requireNonNull(callback, "confirmationMethod");
        requireNotEmpty(sdkVersion, "sdkVersion");
        requireNonNull(osType, "osType");
        requireNonNull(secCat, "securityCategory");
    }

    /**
     * For example, the name "osType" produces the message "Invalid parameter: osType must not be
     * null".
     */
    void requireNonNull(final Object obj, final String name) throws SdkException {
        if (obj == null) {
            throw ErrorFactory.create(BackendError.INVALID_BACKEND_PARAMETERS, "Invalid parameter: " + name + " must not be null");
        }
    }

    /**
     * authenticationIdentifiers is not checked, so null or an empty list is accepted.
     */
    void validateAddFile(final String mobileAppInstanceId, final FileLocation fileDefinitionIdentifier, final List authenticationIdentifiers) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonNull(fileDefinitionIdentifier, "fileDefinitionIdentifier");
    }

    /**
     * The token is only checked for null, so an empty token passes, unlike the instance ID.
     */
    void validateRegister(final String mobileAppInstanceId, final String tokenResponse) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonNull(tokenResponse, "token");
    }

    /**
     * Each instance starts its own background thread, and that thread's looper backs the handler.
     * No network objects exist until initialize runs.
     */
    public SdkBackend(RegistrationListener registrationListener, NeonFilesListener neonFilesListener, LcMessagesListener lcMessagesListener, FileListener fileListener, UpdateListener updateListener, OperationListener operationListener, KeyStore keyStore, SecureStore secureStore, CryptoProvider cryptoProvider) {
        final HandlerThread handlerThread = new HandlerThread("TelmerexMobileSdkBackendHandlerThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.registrationListener = registrationListener;
        this.neonFilesListener = neonFilesListener;
        this.lcMessagesListener = lcMessagesListener;
        this.fileListener = fileListener;
        this.updateListener = updateListener;
        this.operationListener = operationListener;
        this.keyStore = keyStore;
        this.secureStore = secureStore;
        this.cryptoProvider = cryptoProvider;
        this.client = null;
    }

    /**
     * A null URL or null credentials become empty strings. An empty URL then fails in
     * normalizeBackendUrl, while empty credentials are passed on as they are. sdkVersion is
     * checked first. Any SdkException is rethrown as an InitializationException carrying the same
     * error.
     */
    public void initialize(String serverUrl, String mobileApplicationUsername, String mobileApplicationPassword, boolean trustSelfSignedCertificate, Certificate[] certificates, String sdkVersion) throws InitializationException {
        try {
            if (serverUrl == null) {
                serverUrl = "";
            }
            if (mobileApplicationUsername == null) {
                mobileApplicationUsername = "";
            }
            if (mobileApplicationPassword == null) {
                mobileApplicationPassword = "";
            }
            requireNotEmpty(sdkVersion, "sdkVersion");
            // For example, a URL ending in "/api" yields a base URL ending in "/api/v5/sdk". If
            // normalization throws, client keeps its previous value, which is null on a first
            // call.
            this.client = new Client(this.handler, normalizeBackendUrl(serverUrl) + "v5/sdk", mobileApplicationUsername, mobileApplicationPassword, trustSelfSignedCertificate, certificates, sdkVersion);
            // The helpers are built after the client, and a repeated call replaces the client and
            // every helper.
            this.backendHelper = new BackendHelper(this, this.registrationListener);
            this.deviceRegistrar = new DeviceRegistrar(this, this.registrationListener);
            this.deviceUnregistrar = new DeviceUnregistrar(this, this.registrationListener);
            this.neonFileSync = new NeonFileSync(this, this.neonFilesListener, this.keyStore, this.secureStore, this.client);
            this.lcMessageSync = new LcMessageSync(this, this.lcMessagesListener, this.cryptoProvider);
            this.deviceInfoSync = new DeviceInfoSync(this, this.updateListener);
            this.fileAdder = new FileAdder(this, this.fileListener);
            this.fileRemover = new FileRemover(this, this.fileListener);
            this.lastOperationReporter = new LastOperationReporter(this, this.operationListener);
        } catch (SdkException e) {
            throw new InitializationException(e.getError());
        }
    }

    /**
     * An empty status object passes, because only null is rejected.
     */
    void validateLastOperation(final String mobileAppInstanceId, final String correlationId, final JSONObject status) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNotEmpty(correlationId, "correlationId");
        requireNonNull(status, "status");
    }

    void validateRemoveFile(final String mobileAppInstanceId, final FileName fileName) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonNull(fileName, "fileName");
    }

    /**
     * Only the instance ID is validated; the other fields are passed to DeviceInfoSync as given,
     * including any nulls.
     */
    public void updateDeviceInfo(final String mobileAppInstanceId, final SupportedInterfaces supportedRfInterfaces, final String publicRegistrationId, final DeviceProfile pushNotificationType, final String sdkVersion, final String osVersion, final String model, final String uuid, final OsType osType, final SecurityCategory securityCategory) {
        try {
            checkInitialized();
            validateUpdate(mobileAppInstanceId);
            this.client.send("updateDeviceInfo", this.deviceInfoSync.buildRequest(mobileAppInstanceId, supportedRfInterfaces, publicRegistrationId, pushNotificationType, sdkVersion, osVersion, model, uuid, osType, securityCategory), this.deviceInfoSync);
        } catch (Exception e) {
            this.updateListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    /**
     * Unregister, update, LC message and neon requests all share this single rule: a non-empty
     * instance ID.
     */
    void validateNeonRequest(final String mobileAppInstanceId) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void validateLcMessagesRequest(final String mobileAppInstanceId) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * A failure here is reported through onAddFileError, while removeFile failures go to the
     * listener's plain onError.
     */
    public void addFile(final String mobileAppInstanceId, final FileLocation fileDefinitionIdentifier, final List authenticationIdentifiers) {
        try {
            checkInitialized();
            validateAddFile(mobileAppInstanceId, fileDefinitionIdentifier, authenticationIdentifiers);
            this.client.send("requestAddFile", this.fileAdder.buildRequest(mobileAppInstanceId, fileDefinitionIdentifier, authenticationIdentifiers), this.fileAdder);
        } catch (Exception e) {
            this.fileListener.onAddFileError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    /**
     * Whitespace-only values pass this check; only null and a zero-length string fail.
     */
    void requireNotEmpty(final String value, final String name) throws SdkException {
        if (value == null || "".equals(value)) {
            throw ErrorFactory.create(BackendError.INVALID_BACKEND_PARAMETERS, "Invalid parameter: " + name + " must not be empty or null");
        }
    }

    /**
     * The status object is forwarded as given to LastOperationReporter under the
     * "lastOperationResult" operation.
     */
    public void reportLastOperationResult(final String mobileAppInstanceId, final String correlationId, final JSONObject status) {
        try {
            checkInitialized();
            validateLastOperation(mobileAppInstanceId, correlationId, status);
            this.client.send("lastOperationResult", this.lastOperationReporter.buildRequest(mobileAppInstanceId, correlationId, status), this.lastOperationReporter);
        } catch (Exception e) {
            this.operationListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    public void removeFile(final String mobileAppInstanceId, final FileName fileName) {
        try {
            checkInitialized();
            validateRemoveFile(mobileAppInstanceId, fileName);
            this.client.send("requestRemoveFile", this.fileRemover.buildRequest(mobileAppInstanceId, fileName), this.fileRemover);
        } catch (Exception e) {
            this.fileListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    /**
     * Unlike startRegistration, errors here use the single-argument onError and do not change the
     * registered state.
     */
    public void register(final String mobileAppInstanceId, final String tokenResponse) {
        try {
            checkInitialized();
            validateRegister(mobileAppInstanceId, tokenResponse);
            this.client.send("register", this.deviceRegistrar.buildRequest(mobileAppInstanceId, tokenResponse), this.deviceRegistrar);
        } catch (Exception e) {
            this.registrationListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    void validateUnregister(final String mobileAppInstanceId) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void validateUpdate(final String mobileAppInstanceId) throws SdkException {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    public void synchronizeLcMessages(final String mobileAppInstanceId) {
        try {
            checkInitialized();
            validateLcMessagesRequest(mobileAppInstanceId);
            this.client.send("synchronizeLcMessages", this.lcMessageSync.buildRequest(mobileAppInstanceId), this.lcMessageSync);
        } catch (Exception e) {
            this.lcMessagesListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    public void unregister(final String mobileAppInstanceId) {
        try {
            checkInitialized();
            validateUnregister(mobileAppInstanceId);
            this.client.send("unregister", this.deviceUnregistrar.buildRequest(mobileAppInstanceId), this.deviceUnregistrar);
        } catch (Exception e) {
            this.registrationListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }

    /**
     * The retry flag is passed through to NeonFileSync, and the third buildRequest argument is
     * always null when called from here.
     */
    public void synchronizeNeonFiles(final String mobileAppInstanceId, final boolean shouldRetryOnTokenExpiration) {
        try {
            checkInitialized();
            validateNeonRequest(mobileAppInstanceId);
            this.client.send("synchronizeNeonFiles", this.neonFileSync.buildRequest(mobileAppInstanceId, shouldRetryOnTokenExpiration, null), this.neonFileSync);
        } catch (Exception e) {
            this.neonFilesListener.onError(ErrorFactory.fromException(SdkError.SdkStatusCode.BACKEND_ERROR, e));
        }
    }
}
