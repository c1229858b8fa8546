/*
 * initiateRegistration failures use the two-argument onError; register and unregister failures use
 * the one-argument form. BackendHelper always passes false as registered.
 */
package listeners;

import app.core.SdkError;
import app.sdk.Base64Exception;

/**
 * Receives the answers of initiateRegistration, register and unregister.
 */
public interface RegistrationListener {

    /** Runs before initiateRegistration is sent. */
    void prepare() throws Base64Exception;

    /** True once initiateRegistration has been handed to the client. */
    void setRegistered(boolean registered);

    /** initiateRegistration failed; registered tells whether a registration is still pending. */
    void onError(SdkError error, boolean registered);

    /** register or unregister failed. */
    void onError(SdkError error);

    /** initiateRegistration answered with the token that register confirms. */
    void onRegistrationInitiated(SdkError status, String pendingToken);

    /** register answered; deviceName is the name the backend gave the device, or null. */
    void onRegistered(SdkError status, String deviceName);

    /**
     * unregister succeeded; DeviceUnregistrar passes the OK status from BackendHelper.ok.
     */
    void onUnregistered(SdkError status);
}
