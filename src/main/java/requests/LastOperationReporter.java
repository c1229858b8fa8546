/*
 * Builds the lastOperationResult request and reports the outcome to an OperationListener; the
 * answer's content is not read.
 */
package requests;

import app.core.SdkError;

import backend.SdkBackend;

import core.Client;

import listeners.OperationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * lastOperationResult: reports the outcome of the operation the backend asked for under
 * correlationId.
 */
public class LastOperationReporter implements Client.ResponseHandler {

    private final OperationListener listener;

    public LastOperationReporter(SdkBackend backend, OperationListener listener) {
        this.listener = listener;
    }

    public JSONObject buildRequest(String mobileAppInstanceId, String correlationId, JSONObject status) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        // A null correlationId is left out of the request, as org.json removes keys put with null.
        request.put("correlationId", correlationId);
        // status is nested as given, and a null status drops the key as well.
        request.put("status", status);
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        listener.onOperationReported(BackendHelper.ok());
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onError(error);
    }
}
