/*
 * Thin subclass of AbstractSdkException that passes the SdkError, and the cause when given, to its
 * superclass unchanged.
 */
package app.storage;

import app.core.SdkError;

import app.sdk.AbstractSdkException;

/**
 * Carries the SdkError of a failed storage operation.
 */
public class StorageException extends AbstractSdkException {

    public StorageException(SdkError error) {
        super(error);
    }

    public StorageException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
