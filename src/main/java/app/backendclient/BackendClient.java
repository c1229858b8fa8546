package app.backendclient;

import java.security.cert.Certificate;
import java.util.List;

import app.backend.BackendHandler;
import app.backend.FileLocation;
import app.backend.RegistrationCallback;

import app.buffer.BackendException;

import app.core.FileName;
import app.core.SupportedInterfaces;

import app.model.DeviceProfile;

import app.sdk.ErrorCode;
import app.sdk.ErrorFactory;
import app.sdk.SdkApi;

import app.types.DeviceInfos;

/**
 * BackendHandler over the backend connection. Holds the connection settings; the operations fail
 * with GENERAL_ERROR until the backend connection is configured with a base URL.
 */
public class BackendClient implements BackendHandler {

    private SdkApi listener;
    private String sdkVersion;
    private String authority;
    private String path;
    private String password;
    private boolean checkCertificates = true;
    private Certificate[] certificates = new Certificate[0];

    public BackendClient() {
    }

    private BackendException notConnected(String operation) {
        return new BackendException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                "Backend not available for " + operation + " (" + authority + ")"));
    }

    @Override
    public synchronized void setListener(SdkApi listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSdkVersion(String sdkVersion) throws BackendException {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public synchronized void setAuthority(String authority) throws BackendException {
        this.authority = authority;
    }

    @Override
    public synchronized void setCertificates(boolean checkCertificates, Certificate[] certificates) throws BackendException {
        this.checkCertificates = checkCertificates;
        this.certificates = certificates;
    }

    @Override
    public synchronized void setPath(String path) throws BackendException {
        this.path = path;
    }

    @Override
    public synchronized void setPassword(String password) throws BackendException {
        this.password = password;
    }

    @Override
    public void register(long mobileAppId, String pushToken, DeviceProfile profile, String recipient, SupportedInterfaces supportedInterfaces, RegistrationCallback callback) throws BackendException {
        throw notConnected("register");
    }

    @Override
    public void confirmRegistration(String confirmationCode) throws BackendException {
        throw notConnected("confirmRegistration");
    }

    @Override
    public void unregister() throws BackendException {
        throw notConnected("unregister");
    }

    @Override
    public void startSync(boolean fullSync) throws BackendException {
        throw notConnected("startSync");
    }

    @Override
    public void continueSync() throws BackendException {
        throw notConnected("continueSync");
    }

    @Override
    public void reportFile(FileName fileName) throws BackendException {
        throw notConnected("reportFile");
    }

    @Override
    public void requestFile(FileLocation fileLocation) throws BackendException {
        throw notConnected("requestFile");
    }

    @Override
    public void requestFileForIds(FileLocation fileLocation, List ids) throws BackendException {
        throw notConnected("requestFileForIds");
    }

    @Override
    public void sendDeviceInfos(DeviceInfos infos) throws BackendException {
        throw notConnected("sendDeviceInfos");
    }
}
