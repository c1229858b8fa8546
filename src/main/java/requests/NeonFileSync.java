/*
 * Hands each returned file to the listener in answer order, then stores the next token under
 * syncToken. buildRequest keeps the instance id and the retry flag in fields because onFailure
 * needs them. onFailure rebuilds the request and resends it through the same Client, again with
 * this object as handler. The rebuild passes false, so an expired token is retried at most once
 * per sync.
 */
package requests;

import app.backend.FileUpdate;
import app.core.SdkError;

import backend.SdkBackend;

import core.Client;

import listeners.NeonFilesListener;

import security.KeyStore;
import security.SecureStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * synchronizeNeonFiles: sends the sync token of the last sync (none asks for a full sync) and
 * receives the changed files and the next token. When the backend reports the token expired, the
 * request is sent once more without a token if the caller allowed that.
 */
public class NeonFileSync implements Client.ResponseHandler {

    public static final String SYNC_TOKEN = "syncToken";
    /** The backend's errorCode for an expired sync token. */
    static final int TOKEN_EXPIRED = 1001;

    private final NeonFilesListener listener;
    private final SecureStore secureStore;
    private final Client client;
    private String mobileAppInstanceId;
    private boolean retryOnTokenExpiration;

    public NeonFileSync(SdkBackend backend, NeonFilesListener listener, KeyStore keyStore, SecureStore secureStore, Client client) {
        this.listener = listener;
        this.secureStore = secureStore;
        this.client = client;
    }

    /**
     * A null syncToken sends the stored one.
     */
    public JSONObject buildRequest(String mobileAppInstanceId, boolean shouldRetryOnTokenExpiration, String syncToken) throws JSONException {
        this.mobileAppInstanceId = mobileAppInstanceId;
        this.retryOnTokenExpiration = shouldRetryOnTokenExpiration;
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        // When there is neither a given nor a stored token, the null value drops the key and the
        // request carries no token.
        request.put(SYNC_TOKEN, syncToken != null ? syncToken : secureStore.get(SYNC_TOKEN));
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        try {
            JSONArray files = answer.optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    listener.onFileUpdate(FileUpdate.fromJson(file));
                }
            }
            // The token is stored only after every file was handed over. A JSON error on any file
            // skips storing it and reports onError instead of onSyncFinished, yet the files before
            // it were already delivered. A missing or null token in the answer is stored as null.
            secureStore.put(SYNC_TOKEN, answer.isNull(SYNC_TOKEN) ? null : answer.getString(SYNC_TOKEN));
        } catch (JSONException e) {
            listener.onError(BackendHelper.invalidResponse("synchronizeNeonFiles: " + e.getMessage()));
            return;
        }
        listener.onSyncFinished(BackendHelper.ok());
    }

    @Override
    public void onFailure(SdkError error) {
        if (retryOnTokenExpiration && error.getStatusCode() == SdkError.SdkStatusCode.BACKEND_REMOTE_ERROR
                && error.getDetail().getCode() == TOKEN_EXPIRED) {
            // With the stored token gone, the rebuilt request, whose syncToken argument is null,
            // goes out without a token and asks for a full sync.
            secureStore.remove(SYNC_TOKEN);
            try {
                client.send("synchronizeNeonFiles", buildRequest(mobileAppInstanceId, false, null), this);
                return;
            } catch (JSONException e) {
                // reported below with the backend's error
            }
        }
        listener.onError(error);
    }
}
