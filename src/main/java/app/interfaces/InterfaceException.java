/*
 * Wraps an SdkError so InterfaceManager can throw refused requests and engine failures with their
 * error and optional cause.
 */
package app.interfaces;

import app.core.SdkError;

import app.sdk.AbstractSdkException;

/**
 * Carries the SdkError of a failed interfaces operation.
 */
public class InterfaceException extends AbstractSdkException {

    public InterfaceException(SdkError error) {
        super(error);
    }

    public InterfaceException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
