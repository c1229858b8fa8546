/*
 * Keeps a local count of log message records stored in the backend and waiting to be sent, and
 * forwards each operation to SdkApi under one lock. enqueue stores a record and raises the count,
 * acknowledge lowers it by the number the backend reports as removed, and refreshCount replaces it
 * with the backend's own counter. Each backend DetailedSdkException is rethrown as a
 * BackendException carrying the same error, so callers deal with one exception type.
 */
package app.buffer;

import org.json.JSONArray;

import app.sdk.DetailedSdkException;
import app.sdk.ErrorFactory;
import app.sdk.ErrorCode;
import app.sdk.SdkApi;

import app.core.SdkError;

import app.types.InterfaceId;

import app.model.FileInterface;
import app.model.LcMessage;
import app.model.LcMessageSource;
import app.model.LcMessageType;

public class MessageBuffer {

    private SdkApi backend;
    /**
     * Changed only by this class's methods; refreshCount resets it from the backend counter.
     */
    private int pendingCount;
    /**
     * Holds the result of the last removePendingLcMessages call.
     */
    private int acked;
    /**
     * Guards pendingCount and serialises every backend call made through this buffer.
     */
    private final Object lock;

    public MessageBuffer(SdkApi backend) {
        this.backend = backend;
        pendingCount = 0;
        acked = 0;
        lock = new Object();
    }

    public void acknowledge() throws BackendException {
        synchronized (lock) {
            try {
                acked = backend.removePendingLcMessages();
                // Subtracts the removed count, so 120 pending with 100 removed leaves 20; if the
                // backend call throws, the count is left unchanged.
                pendingCount -= acked;
            } catch (DetailedSdkException e) {
                throw new BackendException(e.getError());
            }
        }
    }

    public void enqueue(
            LcMessageSource source,
            LcMessageType type,
            FileInterface fileInterface,
            long timestamp,
            String message,
            InterfaceId interfaceId,
            byte[] rawData
    ) throws BackendException {
        synchronized (lock) {
            // size() below takes the same lock again, which works because synchronized monitors
            // are reentrant; at exactly 50,000 pending the new message is rejected.
            try {
                // Refuse new messages once 50,000 are waiting for the backend
                if (size() >= 50_000) {
                    SdkError error = ErrorFactory.createError(ErrorCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL, "LC Message Buffer for Backend is full");
                    throw new BackendException(error);
                }
                LcMessage uploadMessage = new LcMessage(
                        1,
                        1,
                        source,
                        type,
                        fileInterface,
                        timestamp,
                        message,
                        interfaceId,
                        rawData
                );
                backend.storeLcMessageRecord(uploadMessage);
                // Counted only after storeLcMessageRecord returns, so a failed store leaves the
                // count unchanged.
                pendingCount = pendingCount + 1;
            } catch (DetailedSdkException e) {
                throw new BackendException(e.getError());
            }
        }
    }

    public JSONArray fetchPending() throws BackendException {
        synchronized (lock) {
            try {
                // Returns what the backend reports as pending and does not change pendingCount.
                return backend.fetchPendingLcMessagesJson();
            } catch (DetailedSdkException e) {
                throw new BackendException(e.getError());
            }
        }
    }

    public int size() {
        synchronized (lock) {
            return pendingCount;
        }
    }

    public void refreshCount() throws BackendException {
        synchronized(lock) {
            try {
                // Replaces the local count outright with the backend counter, discarding what
                // enqueue and acknowledge had computed.
                pendingCount = backend.getLcCounter();
            } catch (DetailedSdkException e) {
                throw new BackendException(e.getError());
            }
        }
    }

    public void markPending() throws BackendException {
        synchronized (lock) {
            try {
                // Passes 800 * 1024 = 819,200 as the argument.
                backend.markLcMessagePending(800 * 1024);
            } catch (DetailedSdkException e) {
                throw new BackendException(e.getError());
            }
        }
    }

}
