/*
 * Wraps an SdkError in a checked exception for buffer callers; getError only delegates to the
 * superclass.
 */
package app.buffer;

import app.core.SdkError;

import app.sdk.AbstractSdkException;

public class BackendException extends AbstractSdkException {

    public BackendException(SdkError error) {
        super(error);
    }

    @Override
    public SdkError getError() {
        return super.getError();
    }

}
