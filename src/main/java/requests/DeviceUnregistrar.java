/*
 * Sends unregister with only the instance id. Any successful answer becomes onUnregistered with an
 * OK status, whatever its content, and a failure goes to the one-argument onError.
 */
package requests;

import app.core.SdkError;

import backend.SdkBackend;

import core.Client;

import listeners.RegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * unregister: removes the device's registration from the backend.
 */
public class DeviceUnregistrar implements Client.ResponseHandler {

    private final RegistrationListener listener;

    public DeviceUnregistrar(SdkBackend backend, RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * The id is the only field; a null id removes the key and leaves an empty object.
     */
    public JSONObject buildRequest(String mobileAppInstanceId) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        listener.onUnregistered(BackendHelper.ok());
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onError(error);
    }
}
