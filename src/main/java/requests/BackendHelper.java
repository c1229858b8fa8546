/*
 * Builds the initiateRegistration request from the device's description and turns its answer into
 * RegistrationListener calls. A non-empty registrationToken goes to onRegistrationInitiated;
 * anything else goes to onError with registered false. The other request classes in this package
 * reuse the package-level helpers ok, invalidResponse and toJson. They build success statuses,
 * malformed-answer errors and the interface flags object.
 */
package requests;

import app.backend.BackendError;
import app.backend.RegistrationCallback;
import app.core.ErrorDetail;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;
import app.model.DeviceProfile;
import app.model.OsType;
import app.sdk.ErrorFactory;

import backend.SdkBackend;

import core.Client;

import listeners.RegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initiateRegistration: sends the device's description and receives the pending registration
 * token that register later confirms. Also holds what the other requests share.
 */
public class BackendHelper implements Client.ResponseHandler {

    private final RegistrationListener listener;

    public BackendHelper(SdkBackend backend, RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * Every enum argument is read with name(), so pushType, confirmationMethod, osType and
     * securityCategory must be non-null. Several values go out under other keys; pushIdentifier,
     * for example, becomes publicRegistrationId.
     */
    public JSONObject buildRequest(long expirationTimeInMS, String mobileApplicationInstanceId, DeviceProfile pushType, String pushIdentifier, SupportedInterfaces supportedInterfaces, RegistrationCallback confirmationMethod, String sdkVersion, OsType osType, String osVersion, String model, String uuid, SecurityCategory securityCategory) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("expirationTimeInMS", expirationTimeInMS);
        request.put("mobileAppInstanceId", mobileApplicationInstanceId);
        request.put("pushType", pushType.name());
        request.put("publicRegistrationId", pushIdentifier);
        request.put("supportedRfInterfaces", toJson(supportedInterfaces));
        request.put("confirmationMethod", confirmationMethod.name());
        request.put("sdkVersion", sdkVersion);
        request.put("osType", osType.name());
        request.put("osVersion", osVersion);
        request.put("model", model);
        request.put("uuid", uuid);
        request.put("securityCategory", securityCategory.name());
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        // A missing token defaults to the empty string, so a missing token and an empty one both
        // take the error path.
        String token = answer.optString("registrationToken", "");
        if (token.isEmpty()) {
            listener.onError(invalidResponse("initiateRegistration answer without registrationToken"), false);
            return;
        }
        listener.onRegistrationInitiated(ok(), token);
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onError(error, false);
    }

    static SdkError ok() {
        return new SdkError(SdkError.SdkStatusCode.OK, new ErrorDetail(BackendError.OK.getCode(), "OK"));
    }

    static SdkError invalidResponse(String message) {
        return ErrorFactory.create(BackendError.INVALID_RESPONSE, message).getError();
    }

    /**
     * A null argument yields null. Putting null into a JSONObject removes the key, so such a
     * request has no supportedRfInterfaces. With only BLE central supported the result is
     * {"bleCentral":true,"blePeripheral":false,"hce":false}.
     */
    static JSONObject toJson(SupportedInterfaces interfaces) throws JSONException {
        if (interfaces == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("bleCentral", interfaces.isBleCentralSupported());
        json.put("blePeripheral", interfaces.isBlePeripheralSupported());
        json.put("hce", interfaces.isHceSupported());
        return json;
    }
}
