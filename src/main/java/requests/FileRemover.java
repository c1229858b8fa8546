/*
 * Builds the requestRemoveFile request with the file's name and version nested under fileName, and
 * reports success to onFileRemoved.
 */
package requests;

import app.core.FileName;
import app.core.SdkError;

import backend.SdkBackend;

import core.Client;

import listeners.FileListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * requestRemoveFile: asks the backend to remove a deployed file.
 */
public class FileRemover implements Client.ResponseHandler {

    private final FileListener listener;

    public FileRemover(SdkBackend backend, FileListener listener) {
        this.listener = listener;
    }

    /**
     * fileName must be non-null; both of its getters are called every time.
     */
    public JSONObject buildRequest(String mobileAppInstanceId, FileName fileName) throws JSONException {
        JSONObject name = new JSONObject();
        name.put("name", fileName.getName());
        name.put("version", fileName.getVersion());
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        request.put("fileName", name);
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        listener.onFileRemoved(BackendHelper.ok());
    }

    @Override
    public void onFailure(SdkError error) {
        // Removal failures go to the generic onError, unlike add failures, which have
        // onAddFileError.
        listener.onError(error);
    }
}
