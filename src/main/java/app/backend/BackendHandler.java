/*
 * Lists the calls the engine makes on the backend. The connection setters come first. After that
 * come registration, the two-step sync, file requests and device info updates. Every call returns
 * void, so its outcome can only reach the engine through the listener.
 */
package app.backend;

import java.security.cert.Certificate;
import java.util.List;

import app.buffer.BackendException;

import app.core.FileName;
import app.core.SupportedInterfaces;

import app.model.DeviceProfile;

import app.sdk.SdkApi;

import app.types.DeviceInfos;

/**
 * The backend as the engine drives it. Answers go back to the listener set with setListener.
 */
public interface BackendHandler {

    void setListener(SdkApi listener) throws BackendException;

    void setSdkVersion(String sdkVersion) throws BackendException;

    void setBaseUrl(String baseUrl) throws BackendException;

    void setCertificates(boolean checkCertificates, Certificate[] certificates) throws BackendException;

    void setUserName(String userName) throws BackendException;

    void setPassword(String password) throws BackendException;

    /**
     * The callback picks how the confirmation code is delivered. The code is then passed back
     * through confirmRegistration.
     */
    void register(long mobileAppId, String pushToken, DeviceProfile profile, String recipient, SupportedInterfaces supportedInterfaces, RegistrationCallback callback) throws BackendException;

    void confirmRegistration(String confirmationCode) throws BackendException;

    void unregister() throws BackendException;

    /**
     * Begins the file step of a sync. continueSync runs the message step once the engine has the
     * file result.
     */
    void startSync(boolean fullSync) throws BackendException;

    void continueSync() throws BackendException;

    void requestFileRemoval(FileName fileName) throws BackendException;

    void requestFile(FileLocation fileLocation) throws BackendException;

    /**
     * ids is a raw List, and its element type is not fixed here.
     */
    void requestFileForIds(FileLocation fileLocation, List ids) throws BackendException;

    void sendDeviceInfos(DeviceInfos infos) throws BackendException;
}
