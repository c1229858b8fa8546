/*
 * Wraps an SdkError so FileStore can throw engine and lookup failures with their error and, when
 * given, their cause.
 */
package app.files;

import app.core.SdkError;

import app.sdk.AbstractSdkException;

/**
 * Carries the SdkError of a failed files operation.
 */
public class FileStoreException extends AbstractSdkException {

    public FileStoreException(SdkError error) {
        super(error);
    }

    public FileStoreException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
