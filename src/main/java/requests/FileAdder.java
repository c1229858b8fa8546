/*
 * Builds the requestAddFile request from a file location and an optional list of ids, and sends
 * the outcome to FileListener's add callbacks.
 */
package requests;

import app.backend.FileLocation;
import app.core.SdkError;

import backend.SdkBackend;

import core.Client;

import listeners.FileListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * requestAddFile: asks the backend to deploy a file, optionally only for the given ids.
 */
public class FileAdder implements Client.ResponseHandler {

    private final FileListener listener;

    public FileAdder(SdkBackend backend, FileListener listener) {
        this.listener = listener;
    }

    /**
     * The location is nested as {url, key}. fileDefinitionIdentifier must be non-null because its
     * getters are called.
     */
    public JSONObject buildRequest(String mobileAppInstanceId, FileLocation fileDefinitionIdentifier, List authenticationIdentifiers) throws JSONException {
        JSONObject location = new JSONObject();
        location.put("url", fileDefinitionIdentifier.getUrl());
        location.put("key", fileDefinitionIdentifier.getKey());
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        request.put("fileDefinitionIdentifier", location);
        // A null list leaves the key out, while an empty list sends an empty array. Each element
        // goes through String.valueOf, so 42 is sent as "42" and a null element as "null".
        if (authenticationIdentifiers != null) {
            JSONArray ids = new JSONArray();
            for (Object id : authenticationIdentifiers) {
                ids.put(String.valueOf(id));
            }
            request.put("authenticationIdentifiers", ids);
        }
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        listener.onFileAdded(BackendHelper.ok());
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onAddFileError(error);
    }
}
