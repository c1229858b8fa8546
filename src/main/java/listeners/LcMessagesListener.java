/*
 * getPendingMessages is called while the request is being built, so an SdkException it throws
 * stops the build and nothing is sent.
 */
package listeners;

import app.core.SdkError;
import app.core.SdkException;

import org.json.JSONArray;

/**
 * Hands the pending LC messages to synchronizeLcMessages and receives its answer.
 */
public interface LcMessagesListener {

    JSONArray getPendingMessages() throws SdkException;

    /** The backend stored the messages that were sent; count is how many. */
    void onMessagesSynchronized(SdkError status, int count);

    void onError(SdkError error);
}
