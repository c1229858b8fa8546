/*
 * Builds the register request from the instance id and the confirmation token. It reports success
 * with the backend's device name, or the failure, to a RegistrationListener.
 */
package requests;

import app.core.SdkError;

import backend.SdkBackend;

import core.Client;

import listeners.RegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * register: confirms the pending registration with the code the user received.
 */
public class DeviceRegistrar implements Client.ResponseHandler {

    private final RegistrationListener listener;

    public DeviceRegistrar(SdkBackend backend, RegistrationListener listener) {
        this.listener = listener;
    }

    public JSONObject buildRequest(String mobileAppInstanceId, String token) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        request.put("token", token);
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        // isNull is true both for a missing key and for a JSON null. Either case hands null, not a
        // string, to onRegistered.
        listener.onRegistered(BackendHelper.ok(), answer.isNull("deviceName") ? null : answer.optString("deviceName"));
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onError(error);
    }
}
