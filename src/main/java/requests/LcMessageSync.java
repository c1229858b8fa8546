/*
 * Takes the pending messages from the listener while building the request and records how many
 * were sent. It then reports the count the backend confirms. sentCount belongs to the instance, so
 * one instance serves one request at a time.
 */
package requests;

import app.core.SdkError;
import app.core.SdkException;

import backend.SdkBackend;

import core.Client;

import listeners.LcMessagesListener;

import security.CryptoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * synchronizeLcMessages: uploads the pending LC messages with a checksum of the list.
 */
public class LcMessageSync implements Client.ResponseHandler {

    private final LcMessagesListener listener;
    private final CryptoProvider cryptoProvider;
    private int sentCount;

    public LcMessageSync(SdkBackend backend, LcMessagesListener listener, CryptoProvider cryptoProvider) {
        this.listener = listener;
        this.cryptoProvider = cryptoProvider;
    }

    public JSONObject buildRequest(String mobileAppInstanceId) throws SdkException, JSONException {
        JSONArray messages = listener.getPendingMessages();
        if (messages == null) {
            messages = new JSONArray();
        }
        // Kept for onResponse; a null list from the listener counts as empty and gives 0.
        sentCount = messages.length();
        JSONObject request = new JSONObject();
        request.put("mobileAppInstanceId", mobileAppInstanceId);
        request.put("lcMessages", messages);
        // The checksum is the digest of the array's JSON text as produced here.
        request.put("checksum", cryptoProvider.digest(messages.toString()));
        return request;
    }

    @Override
    public void onResponse(JSONObject answer) {
        // With three messages sent, an answer with received 2 reports 2, and an answer without
        // received reports 3.
        listener.onMessagesSynchronized(BackendHelper.ok(), answer.optInt("received", sentCount));
    }

    @Override
    public void onFailure(SdkError error) {
        listener.onError(error);
    }
}
