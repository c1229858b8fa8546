/*
 * Builds the updateDeviceInfo request and reports its outcome to an UpdateListener. Enum fields
 * are null-checked before name() is called. org.json drops a key whose value is put as null, so
 * only the fields given end up in the request.
 */
package requests;

import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;
import app.model.DeviceProfile;
import app.model.OsType;

import backend.SdkBackend;

import core.Client;

import listeners.UpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * updateDeviceInfo: sends the device's current description; null fields are left out.
 */
public class DeviceInfoSync implements Client.ResponseHandler {

    private final UpdateListener listener;

    public DeviceInfoSync(SdkBackend backend, UpdateListener listener) {
        this.listener = listener;
    }

    public JSONObject buildRequest(String mobileAppInstanceId, SupportedInterfaces supportedInterfaces, String publicRegistrationId, DeviceProfile pushType, String sdkVersion, String osVersion, String model, String uuid, OsType osType, SecurityCategory securityCategory) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        // toJson returns null for null interfaces, so this key is dropped too.
        request.put("supportedRfInterfaces", BackendHelper.toJson(supportedInterfaces));
        request.put("publicRegistrationId", publicRegistrationId);
        request.put("pushType", pushType == null ? null : pushType.name());
        request.put("sdkVersion", sdkVersion);
        request.put("osVersion", osVersion);
        request.put("model", model);
        request.put("uuid", uuid);
        request.put("osType", osType == null ? null : osType.name());
        request.put("securityCategory", securityCategory == null ? null : securityCategory.name());
        return request;
    }

    /**
     * The answer's content is not read. Client has already sent non-2xx statuses and a non-zero
     * errorCode to onFailure, so reaching here means success.
     */
    @Override
    public void onResponse(JSONObject answer) {
        listener.onDeviceInfoUpdated(BackendHelper.ok());
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onError(error);
    }
}
